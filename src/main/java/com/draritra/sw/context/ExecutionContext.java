/*
 * Everything a pattern run works with: the target host and entry point, providers and command
 * manager, knowledge base, pattern variables and tables, relation tables, the running process,
 * scanned ports, result and debugger state.
 */
package com.draritra.sw.context;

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
import com.draritra.sw.tracked_file.dto.FileTrackingInfoDTO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ExecutionContext {
    Serializable getAttribute(String name);
    void setAttribute(String name, Serializable value);
    Map<String, Serializable> getAttributes();
    void initAttributes();
    Set<String> getAttributesNamesWhichWereSetSinceLastInit();
    void clearAttributesValuesSinceLastInit();
    void addCiType(String ciType);
    Map<String, List<Map<String, Serializable>>> getCis();
    Map<String, List<Map<String, String>>> getRelationTables();

    ExecutionContext getParentContext();
    void setParentContext(ExecutionContext parent);

    ComputerSystemDTO getSystem();
    void setSystem(ComputerSystemDTO system);
    String getManagementIP();
    String getHostName();
    String getOs();
    String getOsClassName();
    String getOsFamily();
    String getOsType();
    ConnectionDTO getEntryPoint();
    void setEntryPoint(ConnectionDTO entryPoint);
    String getTargetCiType();
    void setTargetCiType(String ciType);
    void setProducedCIType(String ciType);

    DiscoveryProvider getDiscoveryProvider(ProviderType type);
    void addDiscoveryProvider(ProviderType type, DiscoveryProvider provider);
    Map<ProviderType, DiscoveryProvider> getProviders();
    Map<ProviderType, DiscoveryProvider> getStashedProviders();
    void setStashedProviders(Map<ProviderType, DiscoveryProvider> providers);
    String getPort(ProviderType type);
    boolean isPortClosed(String port);
    Map<Integer, CommunicationPortDTO> getScannedPorts();
    void updateScannedPorts(Map<Integer, CommunicationPortDTO> ports);
    Map<String, List<CredentialsDTO>> getApplicativeCredentials();
    void setProbeParams(Map<String, String> params);
    Map<String, String> getProbeParams();

    DiscoveryCommandDomainManager getCommandManager();
    PatternLibrary getKnowledgeBase();
    ExecutionWork getWork();
    IMidScript getMidScript();
    void setUploadedFilesHelper(UserUploadedFilesHelper helper);

    DiscoveryResultDTO getDiscoveryResult();
    void setDiscoveryResult(DiscoveryResultDTO result);
    String getCurrentStep();
    void setCurrentStep(String step);
    boolean hasTimeout();
    boolean isInitialDiscovery();
    void setInitialDiscovery(boolean initial);

    String getPID();
    void setPID(String pid);
    ProcessDTO getRunningProcess();
    void setRunningProcess(ProcessDTO process);
    FindProcessStrategy getFindProcessStrategy();
    void setFindProcessStrategy(FindProcessStrategy strategy);
    void initializeEntryPointProcess(FindProcessStrategy strategy);

    CategorizedException getCandidateRootCause();
    void setCandidateRootCause(CategorizedException cause, boolean override);
    void addPermissionProblem(String problem);
    Set<String> getPermissionProblems();
    void clearPermissionProblems();
    String getInternalParsingException();

    Long getLastModificationTimeFromContext(String file);
    void addLastModificationTimeToContext(String file, Long time);
    FileTrackingInfoDTO getFileTrackingInfo();
    void setFileTrackingInfo(FileTrackingInfoDTO info);

    String getResultStepId();
    void setResultStepId(String id);
    int getLastDebugStatusRowId();
    void setLastDebugStatusRowId(int id);

    void terminate();
}
