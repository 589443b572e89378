/*
 * A pattern debugger task as sent by the instance: what to run (a whole pattern, identification
 * sections or single steps), against which host and entry point, and the parent pattern data.
 */
package com.draritra.sw.dto;

import com.draritra.sw.kb.CIType;
import com.draritra.sw.kb.pattern.FindProcessStrategy;
import com.draritra.sw.kb.pattern.Identification;
import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.kb.pattern.Step;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PatternDebuggerTaskDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clientId;
    private String patternName;
    private LanguagePattern pattern;
    private List<Identification> identificationSections;
    private List<Step> steps;
    private boolean testStep;
    private CIType ciType;
    private String ciTypeId;
    private String discoveryType;
    private String ipAddress;
    private ComputerSystemDTO host;
    private ConnectionDTO entryPoint;
    private ProcessDTO process;
    private String processId;
    private FindProcessStrategy findProcessStrategy;
    private Map<String, String> credAffinity;
    private String privCommandAffinity;
    private String portUsingIpServiceAffinity;
    private String excludePatternsInteractive;
    private String resultStepId;
    private int lastStatusRowId;
    private List<String> lookupTables;
    private List<String> relatedTables;
    private Map<String, Serializable> startingAttributes;
    private Map<Integer, CommunicationPortDTO> scannedPorts;
    private CIType parentCiType;
    private ComputerSystemDTO parentHost;
    private ConnectionDTO parentEntryPoint;
    private ProcessDTO parentProcess;
    private Map<String, Serializable> parentContextAttributes;

    public String getClientId() { return clientId; }
    public String getPatternName() { return patternName; }
    public LanguagePattern getPattern() { return pattern; }
    public List<Identification> getIdentificationSections() { return identificationSections; }
    public List<Step> getSteps() { return steps; }
    public boolean isTestStep() { return testStep; }
    public CIType getCiType() { return ciType; }
    public String getCiTypeId() { return ciTypeId; }
    public String getDiscoveryType() { return discoveryType; }
    public String getIpAddress() { return ipAddress; }
    public ComputerSystemDTO getHost() { return host; }
    public ConnectionDTO getEntryPoint() { return entryPoint; }
    public ProcessDTO getProcess() { return process; }
    public String getProcessId() { return processId; }
    public FindProcessStrategy getFindProcessStrategy() { return findProcessStrategy; }
    public Map<String, String> getCredAffinity() { return credAffinity; }
    public String getPrivCommandAffinity() { return privCommandAffinity; }
    public void setPrivCommandAffinity(String a) { this.privCommandAffinity = a; }
    public String getPortUsingIpServiceAffinity() { return portUsingIpServiceAffinity; }
    public void setPortAffinity(String a) { this.portUsingIpServiceAffinity = a; }
    public String getExcludePatternsInteractive() { return excludePatternsInteractive; }
    public void setExcludePatternsInteractive(String e) { this.excludePatternsInteractive = e; }
    public String getResultStepId() { return resultStepId; }
    public int getLastStatusRowId() { return lastStatusRowId; }
    public List<String> getLookupTables() { return lookupTables; }
    public List<String> getRelatedTables() { return relatedTables; }
    public Map<String, Serializable> getStartingAttributes() { return startingAttributes; }
    public Map<Integer, CommunicationPortDTO> getScannedPorts() { return scannedPorts; }
    public CIType getParentCiType() { return parentCiType; }
    public ComputerSystemDTO getParentHost() { return parentHost; }
    public ConnectionDTO getParentEntryPoint() { return parentEntryPoint; }
    public ProcessDTO getParentProcess() { return parentProcess; }
    public Map<String, Serializable> getParentContextAttributes() { return parentContextAttributes; }
}
