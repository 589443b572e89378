/*
 * The execution context of one pattern run (see ExecutionContext). Pattern variables and tables
 * live in one attribute map; names set since the last initAttributes are tracked so a failed
 * pattern's values can be dropped and the debugger can snapshot each step.
 */
package com.draritra.sw.context;

import com.draritra.sw.commands.FindEntryPointProcessRegistryImpl;
import com.draritra.sw.dto.CommunicationPortDTO;
import com.draritra.sw.dto.ComputerSystemDTO;
import com.draritra.sw.dto.ConnectionDTO;
import com.draritra.sw.dto.CredentialsDTO;
import com.draritra.sw.dto.DiscoveryResultDTO;
import com.draritra.sw.dto.ProcessDTO;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.kb.PatternLibrary;
import com.draritra.sw.kb.UserUploadedFilesHelper;
import com.draritra.sw.kb.lang.closure.IMidScript;
import com.draritra.sw.kb.lang.commands.DiscoveryCommandDomainManager;
import com.draritra.sw.kb.pattern.FindProcessStrategy;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.tracked_file.dto.FileTrackingInfoDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecutionContextImpl implements ExecutionContext {

    private static final DiscoLog log = DiscoLog.getLogger(ExecutionContextImpl.class);

    private final Map<String, Serializable> attributes = new HashMap<String, Serializable>();
    private final Set<String> setSinceInit = new HashSet<String>();
    private final Set<String> ciTypes = new LinkedHashSet<String>();
    private final Map<String, List<Map<String, String>>> relationTables = new LinkedHashMap<String, List<Map<String, String>>>();
    private final Map<ProviderType, DiscoveryProvider> providers = new EnumMap<ProviderType, DiscoveryProvider>(ProviderType.class);
    private Map<ProviderType, DiscoveryProvider> stashedProviders;
    private final Map<String, Long> lastModificationTimes = new HashMap<String, Long>();
    private final Map<String, String> configProperties = new HashMap<String, String>();
    private final Set<String> permissionProblems = new LinkedHashSet<String>();
    private final Map<Integer, CommunicationPortDTO> scannedPorts = new LinkedHashMap<Integer, CommunicationPortDTO>();
    private final ExecutionWork work = new ExecutionWork();

    private ExecutionContext parentContext;
    private ComputerSystemDTO system;
    private String managementIP;
    private ConnectionDTO entryPoint;
    private String targetCiType;
    private String producedCIType;
    private DiscoveryCommandDomainManager commandManager;
    private FindEntryPointProcessRegistryImpl findProcessRegistry;
    private PatternLibrary kb;
    private UserUploadedFilesHelper uploadedFilesHelper;
    private IMidScript midScript;
    private Object fileSystem;
    private Map<String, List<CredentialsDTO>> applicativeCredentials;
    private Map<String, String> probeParams;
    private DiscoveryResultDTO discoveryResult;
    private String currentStep;
    private boolean initialDiscovery;
    private String pid;
    private ProcessDTO runningProcess;
    private FindProcessStrategy findProcessStrategy;
    private CategorizedException candidateRootCause;
    private String internalParsingException;
    private FileTrackingInfoDTO fileTrackingInfo;
    private String resultStepId;
    private int lastDebugStatusRowId;

    /** A new run context; the thread's Discovery Log starts over with it. */
    public ExecutionContextImpl() {
        DiscoLog.resetDiscoveryLog();
    }

    /** A context holding only the given attributes (a parent pattern's results). */
    public ExecutionContextImpl(Map<String, Serializable> attrs) {
        if (attrs != null)
            attributes.putAll(attrs);
    }

    @Override
    public Serializable getAttribute(String name) {
        if (attributes.containsKey(name))
            return attributes.get(name);
        return parentContext == null ? null : parentContext.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Serializable value) {
        attributes.put(name, value);
        setSinceInit.add(name);
    }

    @Override public Map<String, Serializable> getAttributes() { return attributes; }

    @Override
    public void initAttributes() {
        setSinceInit.clear();
        for (String type : ciTypes) {
            if (!(attributes.get(type) instanceof List))
                attributes.put(type, new ArrayList<Map<String, Serializable>>());
        }
    }

    @Override public Set<String> getAttributesNamesWhichWereSetSinceLastInit() { return new HashSet<String>(setSinceInit); }

    @Override
    public void clearAttributesValuesSinceLastInit() {
        for (String name : setSinceInit)
            attributes.remove(name);
        setSinceInit.clear();
        initAttributes();
    }

    @Override
    public void addCiType(String ciType) {
        ciTypes.add(ciType);
        if (!(attributes.get(ciType) instanceof List))
            attributes.put(ciType, new ArrayList<Map<String, Serializable>>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, List<Map<String, Serializable>>> getCis() {
        Map<String, List<Map<String, Serializable>>> cis = new LinkedHashMap<String, List<Map<String, Serializable>>>();
        Set<String> names = new LinkedHashSet<String>(ciTypes);
        Serializable main = attributes.get("pattern_cit_id");
        if (main != null)
            names.add(String.valueOf(main));
        for (String type : names) {
            Object table = attributes.get(type);
            if (table instanceof List)
                cis.put(type, (List<Map<String, Serializable>>) table);
        }
        return cis;
    }

    @Override public Map<String, List<Map<String, String>>> getRelationTables() { return relationTables; }
    @Override public ExecutionContext getParentContext() { return parentContext; }
    @Override public void setParentContext(ExecutionContext parent) { this.parentContext = parent; }
    @Override public ComputerSystemDTO getSystem() { return system; }
    @Override public void setSystem(ComputerSystemDTO system) { this.system = system; }

    @Override
    public String getManagementIP() {
        if (managementIP != null)
            return managementIP;
        return system == null ? null : system.getManagementIP();
    }

    public void setManagementIP(String ip) { this.managementIP = ip; }

    @Override
    public String getHostName() {
        if (entryPoint != null && entryPoint.getHostName() != null)
            return entryPoint.getHostName();
        if (system != null && system.getPrimaryHostname() != null)
            return system.getPrimaryHostname();
        return getManagementIP();
    }

    @Override public String getOs() { return system == null ? null : system.getOs(); }
    @Override public String getOsClassName() { return system == null ? null : system.getOsClassName(); }
    @Override public String getOsFamily() { return system == null ? null : system.getOsFamily(); }
    @Override public String getOsType() { return system == null ? null : system.getOsType(); }
    @Override public ConnectionDTO getEntryPoint() { return entryPoint; }
    @Override public void setEntryPoint(ConnectionDTO entryPoint) { this.entryPoint = entryPoint; }
    @Override public String getTargetCiType() { return targetCiType; }
    @Override public void setTargetCiType(String ciType) { this.targetCiType = ciType; }
    @Override public void setProducedCIType(String ciType) { this.producedCIType = ciType; }
    public String getProducedCIType() { return producedCIType; }

    @Override public DiscoveryProvider getDiscoveryProvider(ProviderType type) { return providers.get(type); }
    @Override public void addDiscoveryProvider(ProviderType type, DiscoveryProvider provider) { providers.put(type, provider); }
    @Override public Map<ProviderType, DiscoveryProvider> getProviders() { return providers; }
    @Override public Map<ProviderType, DiscoveryProvider> getStashedProviders() { return stashedProviders; }
    @Override public void setStashedProviders(Map<ProviderType, DiscoveryProvider> p) { this.stashedProviders = p; }

    /** The port a provider connects to: the probe parameter "<type>_port" or the protocol default. */
    @Override
    public String getPort(ProviderType type) {
        String param = probeParams == null ? null : probeParams.get(type.name().toLowerCase() + "_port");
        if (param != null)
            return param;
        switch (type) {
            case SSH: return "22";
            case WMI: return "135";
            case SNMP: return "161";
            default: return null;
        }
    }

    /** True only when the port was scanned and found not open. */
    @Override
    public boolean isPortClosed(String port) {
        if (port == null)
            return false;
        CommunicationPortDTO scanned;
        try {
            scanned = scannedPorts.get(Integer.valueOf(port.trim()));
        } catch (NumberFormatException e) {
            return false;
        }
        return scanned != null && scanned.getState() != null && !"open".equalsIgnoreCase(scanned.getState());
    }

    @Override public Map<Integer, CommunicationPortDTO> getScannedPorts() { return scannedPorts; }

    @Override
    public void updateScannedPorts(Map<Integer, CommunicationPortDTO> ports) {
        if (ports != null)
            scannedPorts.putAll(ports);
    }

    @Override public Map<String, List<CredentialsDTO>> getApplicativeCredentials() { return applicativeCredentials; }
    public void setApplicativeCredentials(Map<String, List<CredentialsDTO>> c) { this.applicativeCredentials = c; }
    @Override public void setProbeParams(Map<String, String> params) { this.probeParams = params; }
    @Override public Map<String, String> getProbeParams() { return probeParams; }
    public void setConfigProperty(String name, String value) { configProperties.put(name, value); }
    public String getConfigProperty(String name) { return configProperties.get(name); }

    @Override public DiscoveryCommandDomainManager getCommandManager() { return commandManager; }
    public void setDiscoveryCommandDomainManager(DiscoveryCommandDomainManager m) { this.commandManager = m; }
    public void setFindEntryPointProcessRegistry(FindEntryPointProcessRegistryImpl r) { this.findProcessRegistry = r; }
    @Override public PatternLibrary getKnowledgeBase() { return kb; }
    public void setKb(PatternLibrary kb) { this.kb = kb; }
    @Override public ExecutionWork getWork() { return work; }
    @Override public IMidScript getMidScript() { return midScript; }
    public void setMidScript(IMidScript midScript) { this.midScript = midScript; }
    @Override public void setUploadedFilesHelper(UserUploadedFilesHelper helper) { this.uploadedFilesHelper = helper; }
    public UserUploadedFilesHelper getUploadedFilesHelper() { return uploadedFilesHelper; }
    public void setFileSystem(Object fileSystem) { this.fileSystem = fileSystem; }
    public Object getFileSystem() { return fileSystem; }

    @Override public DiscoveryResultDTO getDiscoveryResult() { return discoveryResult; }
    @Override public void setDiscoveryResult(DiscoveryResultDTO result) { this.discoveryResult = result; }
    @Override public String getCurrentStep() { return currentStep; }
    @Override public void setCurrentStep(String step) { this.currentStep = step; }

    /** The probe thread is interrupted when its run time is over. */
    @Override public boolean hasTimeout() { return Thread.currentThread().isInterrupted(); }
    @Override public boolean isInitialDiscovery() { return initialDiscovery; }
    @Override public void setInitialDiscovery(boolean initial) { this.initialDiscovery = initial; }

    @Override public String getPID() { return pid; }
    @Override public void setPID(String pid) { this.pid = pid; }
    @Override public ProcessDTO getRunningProcess() { return runningProcess; }
    @Override public void setRunningProcess(ProcessDTO process) { this.runningProcess = process; }
    @Override public FindProcessStrategy getFindProcessStrategy() { return findProcessStrategy; }
    @Override public void setFindProcessStrategy(FindProcessStrategy s) { this.findProcessStrategy = s; }

    /** Looks up the entry point's process with the given strategy, once per context. */
    @Override
    public void initializeEntryPointProcess(FindProcessStrategy strategy) {
        if (runningProcess != null || strategy == null || strategy == FindProcessStrategy.NONE || findProcessRegistry == null)
            return;
        try {
            runningProcess = findProcessRegistry.find(strategy, this);
        } catch (CategorizedException e) {
            log.debug("Failed to find the entry point process: " + e.getMessage());
            setCandidateRootCause(e, false);
        }
    }

    @Override public CategorizedException getCandidateRootCause() { return candidateRootCause; }

    @Override
    public void setCandidateRootCause(CategorizedException cause, boolean override) {
        if (candidateRootCause == null || override)
            candidateRootCause = cause;
    }

    @Override public void addPermissionProblem(String problem) { permissionProblems.add(problem); }

    @Override
    public Set<String> getPermissionProblems() {
        Set<String> all = new LinkedHashSet<String>(permissionProblems);
        for (DiscoveryProvider p : providers.values()) {
            if (p != null && p.getPermissionProblems() != null)
                all.addAll(p.getPermissionProblems());
        }
        return all;
    }

    @Override
    public void clearPermissionProblems() {
        permissionProblems.clear();
        for (DiscoveryProvider p : providers.values()) {
            if (p != null && p.getPermissionProblems() != null)
                p.getPermissionProblems().clear();
        }
    }

    @Override public String getInternalParsingException() { return internalParsingException; }
    public void setInternalParsingException(String e) { this.internalParsingException = e; }
    @Override public Long getLastModificationTimeFromContext(String file) { return lastModificationTimes.get(file); }
    @Override public void addLastModificationTimeToContext(String file, Long time) { lastModificationTimes.put(file, time); }
    @Override public FileTrackingInfoDTO getFileTrackingInfo() { return fileTrackingInfo; }
    @Override public void setFileTrackingInfo(FileTrackingInfoDTO info) { this.fileTrackingInfo = info; }
    @Override public String getResultStepId() { return resultStepId; }
    @Override public void setResultStepId(String id) { this.resultStepId = id; }
    @Override public int getLastDebugStatusRowId() { return lastDebugStatusRowId; }
    @Override public void setLastDebugStatusRowId(int id) { this.lastDebugStatusRowId = id; }

    /** Cleans up the session on the target and closes every provider, stashed ones included. */
    @Override
    public void terminate() {
        if (commandManager != null) {
            try {
                commandManager.sessionCleanup(this);
            } catch (RuntimeException e) {
                log.debug("Session cleanup failed: " + e.getMessage());
            }
        }
        List<DiscoveryProvider> all = new ArrayList<DiscoveryProvider>(providers.values());
        if (stashedProviders != null)
            all.addAll(stashedProviders.values());
        for (DiscoveryProvider p : all) {
            try {
                if (p != null)
                    p.terminate();
            } catch (RuntimeException e) {
                log.debug("Failed to terminate provider: " + e.getMessage());
            }
        }
    }
}
