/*
 * The stage a plan run is in (e.g. running, complete, error, shifted), with a message, as reported
 * to the instance.
 */
package com.draritra.process_flow.engine;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ProcessStage {
    @JsonProperty("state")
    private final String fState;
    @JsonProperty("message")
    private final String fMessage;

    @JsonCreator
    public ProcessStage(@JsonProperty("state") String state, @JsonProperty("message") String message) {
        fState = state;
        fMessage = message;
    }

    public String state() {
        return fState;
    }

    @Override
    public String toString() {
        return fMessage == null ? fState : fState + ": " + fMessage;
    }
}
