/*
 * How to reach one CIM server over CIM-XML/HTTP: schema, host, port, namespace, credentials and
 * the pacing settings (retries, timeouts in ms, pause between request batches in ms, concurrent
 * connections per host; 0 means no limit/no pause). Made with the Builder.
 */
package com.draritra.cimiql.wbem;

import com.draritra.cimiql.connection.CimConnectionParameters;
import com.draritra.cimiql.connection.CimCredentialCollection;

public class WbemConnectionParameters {

    public enum Schema {
        HTTP(5988), HTTPS(5989);

        private final int fDefaultPort;

        Schema(int defaultPort) {
            fDefaultPort = defaultPort;
        }

        public int getDefaultPort() {
            return fDefaultPort;
        }

        /** The schema whose default port this is; any other port is rejected. */
        public static Schema forPort(int port) {
            for (Schema s : values())
                if (s.fDefaultPort == port)
                    return s;
            throw new IllegalArgumentException("No schema for port " + port);
        }
    }

    private Schema fSchema = Schema.HTTP;
    private String fHostname;
    private int fPort = -1;
    private String fNamespace = "root/cimv2";
    private CimCredentialCollection fCredentials;
    private int fConnectionRetries = 1;
    private int fConnectionTimeout = 10000;
    private int fSocketTimeout = 60000;
    private int fRequestInterval;
    private int fHostConnectionLimit;
    private int fMaxRequestsPerBatch = 1;
    private String[] fInteropNamespaces = CimConnectionParameters.DEFAULT_INTEROP_NAMESPACES;

    private WbemConnectionParameters() {
    }

    public Schema getSchema() { return fSchema; }
    public String getHostname() { return fHostname; }
    public int getPort() { return fPort < 0 ? fSchema.getDefaultPort() : fPort; }
    public String getNamespace() { return fNamespace; }
    public CimCredentialCollection getCredentials() { return fCredentials; }
    public int getConnectionRetries() { return fConnectionRetries; }
    public int getConnectionTimeout() { return fConnectionTimeout; }
    public int getSocketTimeout() { return fSocketTimeout; }
    public int getRequestInterval() { return fRequestInterval; }
    public int getHostConnectionLimit() { return fHostConnectionLimit; }
    public int getMaxRequestsPerBatch() { return fMaxRequestsPerBatch; }
    public String[] getInteropNamespaces() { return fInteropNamespaces; }

    public static class Builder {
        private final WbemConnectionParameters fParams = new WbemConnectionParameters();

        public Builder setSchema(Schema schema) { fParams.fSchema = schema; return this; }
        public Builder setHostname(String hostname) { fParams.fHostname = hostname; return this; }
        public Builder setPort(int port) { fParams.fPort = port; return this; }
        public Builder setNamespace(String namespace) { fParams.fNamespace = namespace; return this; }
        public Builder setCredentials(CimCredentialCollection credentials) { fParams.fCredentials = credentials; return this; }
        public Builder setConnectionRetries(int retries) { fParams.fConnectionRetries = retries; return this; }
        public Builder setConnectionTimeout(int timeout) { fParams.fConnectionTimeout = timeout; return this; }
        public Builder setSocketTimeout(int timeout) { fParams.fSocketTimeout = timeout; return this; }
        public Builder setRequestInterval(int interval) { fParams.fRequestInterval = interval; return this; }
        public Builder setHostConnectionLimit(int limit) { fParams.fHostConnectionLimit = limit; return this; }
        public Builder setMaxRequestsPerBatch(int max) { fParams.fMaxRequestsPerBatch = Math.max(1, max); return this; }
        public Builder setInteropNamespaces(String[] namespaces) { fParams.fInteropNamespaces = namespaces; return this; }

        public WbemConnectionParameters build() {
            if (fParams.fHostname == null)
                throw new IllegalStateException("No hostname set");
            return fParams;
        }
    }
}
