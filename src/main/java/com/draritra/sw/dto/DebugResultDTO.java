/*
 * Result of a pattern debugger task: the regular discovery result plus per-step snapshots of
 * context attributes and connections, the last executed step and the debugger session data.
 */
package com.draritra.sw.dto;

import com.draritra.sw.kb.lang.closure.OperationClosure;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DebugResultDTO extends DiscoveryResultDTO {

    private static final long serialVersionUID = 1L;

    private String clientId;
    private String taskScenario;
    private String interactiveActionType;
    private String lastExecutedStepId;
    private String resultStepId;
    private int lastStatusRowId;
    private boolean testStep;
    private String internalParsingException;
    private OperationClosure lastExecutedClosure;
    private ProcessDTO process;
    private ProcessDTO parentProcess;
    private Map<String, Serializable> parentContextAttributes;
    private Map<Integer, CommunicationPortDTO> scannedPorts;
    private Map<String, Map<String, Serializable>> contextAttributes = new LinkedHashMap<String, Map<String, Serializable>>();
    private Map<String, List<ConnectionDTO>> intermediateConnections = new LinkedHashMap<String, List<ConnectionDTO>>();

    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }
    public String getTaskScenario() { return taskScenario; }
    public void setTaskScenario(String taskScenario) { this.taskScenario = taskScenario; }
    public String getInteractiveActionType() { return interactiveActionType; }
    public void setInteractiveActionType(String type) { this.interactiveActionType = type; }
    public String getLastExecutedStepId() { return lastExecutedStepId; }
    public void setLastExecutedStepId(String id) { this.lastExecutedStepId = id; }
    public String getResultStepId() { return resultStepId; }
    public void setResultStepId(String resultStepId) { this.resultStepId = resultStepId; }
    public int getLastStatusRowId() { return lastStatusRowId; }
    public void setLastStatusRowId(int lastStatusRowId) { this.lastStatusRowId = lastStatusRowId; }
    public boolean isTestStep() { return testStep; }
    public void setTestStep(boolean testStep) { this.testStep = testStep; }
    public String getInternalParsingException() { return internalParsingException; }
    public void setInternalParsingException(String e) { this.internalParsingException = e; }
    public OperationClosure getLastExecutedClosure() { return lastExecutedClosure; }
    public void setLastExecutedClosure(OperationClosure closure) { this.lastExecutedClosure = closure; }
    public ProcessDTO getProcess() { return process; }
    public void setProcess(ProcessDTO process) { this.process = process; }
    public ProcessDTO getParentProcess() { return parentProcess; }
    public void setParentProcess(ProcessDTO parentProcess) { this.parentProcess = parentProcess; }
    public Map<String, Serializable> getParentContextAttributes() { return parentContextAttributes; }
    public void setParentContextAttributes(Map<String, Serializable> attrs) { this.parentContextAttributes = attrs; }
    public Map<Integer, CommunicationPortDTO> getScannedPorts() { return scannedPorts; }
    public void setScannedPorts(Map<Integer, CommunicationPortDTO> scannedPorts) { this.scannedPorts = scannedPorts; }
    public Map<String, Map<String, Serializable>> getContextAttributes() { return contextAttributes; }
    public Map<String, List<ConnectionDTO>> getIntermediateConnections() { return intermediateConnections; }
}
