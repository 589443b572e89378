/*
 * Agent-protocol check configuration: what to run and how often. Check responses carry the same
 * object back with the status and output filled in.
 */
package com.quavonia.mid.mon.model.agent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Config {
    @JsonProperty("command")
    private String command;
    @JsonProperty("interval")
    private Integer interval;
    @JsonProperty("timeout")
    private Integer timeout;
    @JsonProperty("event_status_change_threshold")
    private Integer eventStatusChangeThreshold;
    @JsonProperty("event_status_repair_threshold")
    private Integer eventStatusRepairThreshold;
    @JsonProperty("metadata")
    private Metadata metadata;
    @JsonProperty("status")
    private Integer status;
    @JsonProperty("output")
    private String output;

    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }
    public Integer getInterval() { return interval; }
    public void setInterval(Integer interval) { this.interval = interval; }
    public Integer getTimeout() { return timeout; }
    public void setTimeout(Integer timeout) { this.timeout = timeout; }
    public Integer getEventStatusChangeThreshold() { return eventStatusChangeThreshold; }
    public void setEventStatusChangeThreshold(Integer v) { this.eventStatusChangeThreshold = v; }
    public Integer getEventStatusRepairThreshold() { return eventStatusRepairThreshold; }
    public void setEventStatusRepairThreshold(Integer v) { this.eventStatusRepairThreshold = v; }
    public Metadata getMetadata() { return metadata; }
    public void setMetadata(Metadata metadata) { this.metadata = metadata; }
    public Integer getStatus() { return status; }
    public String getOutput() { return output; }
}
