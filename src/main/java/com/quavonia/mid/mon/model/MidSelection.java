/*
 * A message of type mid that carries an agent id and a list of AgentMid entries. The full payload
 * and the log payload are the same JSON and do not depend on the client, because both call toJson.
 */
package com.quavonia.mid.mon.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.quavonia.mid.mon.util.CachingJsonParser;
import com.quavonia.mid.mon.util.CachingJsonWriter;

import java.util.LinkedList;
import java.util.List;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class MidSelection extends MonitoringPayload {
    @JsonProperty("agentId")
    private String agentId;

    @JsonProperty("mids")
    private List<AgentMid> mids = new LinkedList<>();

    public MidSelection() {
        // Setting the type here means instances made by the JSON parser, which calls this
        // constructor, also go out with the "mid" frame prefix.
        msgType = MessageType.mid;
    }

    @JsonProperty("agentId")
    public String getAgentId() {
        return agentId;
    }

    @JsonProperty("mids")
    public List<AgentMid> getMids() {
        return mids;
    }

    /**
     * Uses the shared caching writer; toString and both payload methods return this same string.
     */
    public String toJson() {
        return CachingJsonWriter.getInstance().toJson(this);
    }

    @Override
    @JsonIgnore
    public String toString(){
        return toJson();
    }

    @Override
    @JsonIgnore
    public String getPayload(Client client) {
        return toJson();
    }

    @Override
    @JsonIgnore
    public String getPayloadForLogs(Client client) {
        return toJson();
    }

    public static MidSelection fromJson(String json){
        return CachingJsonParser.getInstance().fromJson(json, MidSelection.class);
    }
}
