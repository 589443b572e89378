/*
 * A monitoring agent as the MID knows it: identity and platform facts taken from the agent's first
 * keepalive, plus the last-seen timestamp kept by ClientState.
 */
package com.quavonia.mid.mon.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.quavonia.mid.mon.model.agent.KeepAlive;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Client {
    @JsonProperty("agent_id")
    private String agentId;
    @JsonProperty("name")
    private String name;
    @JsonProperty("address")
    private String address;
    @JsonProperty("os")
    private String os;
    @JsonProperty("platform")
    private String platform;
    @JsonProperty("platform_version")
    private String platformVersion;
    @JsonProperty("arch")
    private String arch;
    @JsonProperty("timestamp")
    private long timestamp;

    public static Client fromKeepAlive(KeepAlive keepAlive) {
        Client client = new Client();
        client.agentId = keepAlive.getAgentId();
        client.name = keepAlive.getMetadata() == null ? null : keepAlive.getMetadata().getName();
        if (client.agentId == null)
            client.agentId = client.name;
        KeepAlive.SystemInfo system = keepAlive.getSystem();
        if (system != null) {
            client.os = system.getOs();
            client.platform = system.getPlatform();
            client.platformVersion = system.getPlatformVersion();
            client.arch = system.getArch();
            if (client.name == null)
                client.name = system.getHostname();
        }
        client.address = keepAlive.getAddress();
        return client;
    }

    public String getAgentId() { return agentId; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getOs() { return os; }
    public String getPlatform() { return platform; }
    public String getPlatformVersion() { return platformVersion; }
    public String getArch() { return arch; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Client && (agentId == null ? ((Client) o).agentId == null : agentId.equals(((Client) o).agentId));
    }

    @Override
    public int hashCode() {
        return agentId == null ? 0 : agentId.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + agentId + ")";
    }
}
