/*
 * Agent-protocol check response: the executed check (with status and output) and when it ran.
 */
package com.quavonia.mid.mon.model.agent;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CheckResponse {
    @JsonProperty("check")
    private Config check;
    @JsonProperty("timestamp")
    private Long timestamp;

    public Config getCheck() { return check; }
    public Long getTimestamp() { return timestamp; }
}
