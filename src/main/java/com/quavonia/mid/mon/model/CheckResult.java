/*
 * One check result reported by an agent, queued by ResultQueueRegistry and sent to the instance
 * in a MonitoringProbe batch.
 */
package com.quavonia.mid.mon.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.quavonia.mid.mon.util.CachingJsonWriter;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class CheckResult {
    @JsonProperty("check")
    private Check check;
    @JsonProperty("timestamp")
    private int timestamp;
    @JsonProperty("agent_id")
    private String agentId;
    @JsonProperty("client")
    private String client;

    public Check getCheck() { return check; }
    public void setCheck(Check check) { this.check = check; }
    public int getTimestamp() { return timestamp; }
    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
    public String getAgentId() { return agentId; }
    public void setAgentId(String agentId) { this.agentId = agentId; }
    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }

    public String toJson() {
        return CachingJsonWriter.getInstance().toJson(this);
    }
}
