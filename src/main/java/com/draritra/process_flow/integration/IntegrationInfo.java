/*
 * Integration info as the instance returns it: the connection's credential sys_id, host and port
 * under "connection_info".
 */
package com.draritra.process_flow.integration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.draritra.core_automation_common.connections.IConnectionInfo;

public class IntegrationInfo {
    @JsonProperty("connection_info")
    private ConnectionInfo fConnectionInfo;

    static class ConnectionInfo implements IConnectionInfo {
        @JsonProperty("credential_sys_id")
        private String fCredentialSysId;
        @JsonProperty("host")
        private String fHost;
        @JsonProperty("port")
        private int fPort;

        public String getCredentialSysId() {
            return fCredentialSysId;
        }

        public String getHost() {
            return fHost;
        }

        public int getPort() {
            return fPort;
        }
    }

    public IConnectionInfo getConnectionInfo() {
        return fConnectionInfo;
    }
}
