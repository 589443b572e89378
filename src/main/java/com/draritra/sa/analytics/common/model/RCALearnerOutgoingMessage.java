/*
 * Reply to a learner message: the service, the execution state and a message (the stored
 * observation id, or the error).
 */
package com.draritra.sa.analytics.common.model;

public class RCALearnerOutgoingMessage {
    private String fServiceId;
    private RCAExecutionState fExecutionState;
    private String fExecutionMessage;

    public String getServiceId() { return fServiceId; }
    public void setServiceId(String serviceId) { fServiceId = serviceId; }
    public RCAExecutionState getExecutionState() { return fExecutionState; }
    public void setExecutionState(RCAExecutionState state) { fExecutionState = state; }
    public String getExecutionMessage() { return fExecutionMessage; }
    public void setExecutionMessage(String message) { fExecutionMessage = message; }
}
