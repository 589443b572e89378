/*
 * A monitoring policy published by the instance: its checks, the agents (clients) it applies to
 * and, for auto binding, the per-client CI parameters (client -> ci -> check id -> params).
 */
package com.quavonia.mid.mon.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.quavonia.mid.mon.util.CachingJsonWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Policy {
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("auto_binding")
    private boolean autoBinding;
    @JsonProperty("checks")
    private List<Check> checks = new ArrayList<>();
    @JsonProperty("clients")
    private List<String> clients = new ArrayList<>();
    @JsonProperty("cis")
    private Map<String, Map<String, Map<String, Map<String, Object>>>> cis;

    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isAutoBinding() { return autoBinding; }
    public List<Check> getChecks() { return checks; }
    public List<String> getClients() { return clients; }
    public Map<String, Map<String, Map<String, Map<String, Object>>>> getCis() { return cis; }

    public String toJson() {
        return CachingJsonWriter.getInstance().toJson(this);
    }
}
