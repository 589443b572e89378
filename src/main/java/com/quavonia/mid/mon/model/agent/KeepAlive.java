/*
 * Agent-protocol keepalive: the agent's identity, labels (e.g. its config checksum) and system
 * facts, sent periodically over the web socket.
 */
package com.quavonia.mid.mon.model.agent;

import com.fasterxml.jackson.annotation.JsonProperty;

public class KeepAlive {
    @JsonProperty("agent_id")
    private String agentId;
    @JsonProperty("address")
    private String address;
    @JsonProperty("metadata")
    private Metadata metadata = new Metadata();
    @JsonProperty("system")
    private SystemInfo system;

    public String getAgentId() { return agentId; }
    public String getAddress() { return address; }
    public Metadata getMetadata() { return metadata; }
    public SystemInfo getSystem() { return system; }

    public static class SystemInfo {
        @JsonProperty("hostname")
        private String hostname;
        @JsonProperty("os")
        private String os;
        @JsonProperty("platform")
        private String platform;
        @JsonProperty("platform_version")
        private String platformVersion;
        @JsonProperty("arch")
        private String arch;

        public String getHostname() { return hostname; }
        public String getOs() { return os; }
        public String getPlatform() { return platform; }
        public String getPlatformVersion() { return platformVersion; }
        public String getArch() { return arch; }
    }
}
