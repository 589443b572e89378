/*
 * Identifies pooled SSH sessions: target host and port, credential id and tag (and a random
 * token after makeUnique, for one-off sessions). It also carries the SSH settings a new session
 * for it is opened with; those do not take part in equality.
 */
package com.quavonia.mid.services;

import com.quavonia.mid.snc_ssh.SNC_SSHConfig;
import com.quavonia.mid.snc_ssh.SSHConfigParameters;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public class SSHSessionPoolKey {
    private final SNC_SSHConfig fConfig;
    private final String fHost;
    private final int fPort;
    private final String fCredentialId;
    private final String fCredentialTag;
    private String fUnique = "";

    public SSHSessionPoolKey(Map<String, String> parameters) {
        this(new SNC_SSHConfig(new SSHConfigParameters(parameters)));
    }

    private SSHSessionPoolKey(SNC_SSHConfig config) {
        fConfig = config;
        fHost = config.getIP() != null ? config.getIP().getAddressAsString() : config.getConfigParameters().getParameter("source");
        fPort = config.getPort();
        fCredentialId = config.getLastCredentialID();
        fCredentialTag = config.getCredentialTag();
    }

    public static SSHSessionPoolKey getSessionPoolKey(SNC_SSHConfig config) {
        return new SSHSessionPoolKey(config);
    }

    public void makeUnique() {
        fUnique = UUID.randomUUID().toString();
    }

    /** Sessions for a config asking for a separate session come from the keyed pool, not the shared cache. */
    public boolean isUseSeperateSession() {
        return fConfig.isUseSeparateSession();
    }

    public SNC_SSHConfig getConfig() {
        return fConfig;
    }

    public String getHost() {
        return fHost;
    }

    public int getPort() {
        return fPort;
    }

    public String getCredentialId() {
        return fCredentialId;
    }

    public String getCredentialTag() {
        return fCredentialTag;
    }

    private Object[] fields() {
        return new Object[] { fHost, fPort, fCredentialId, fCredentialTag, fUnique };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SSHSessionPoolKey && Arrays.equals(fields(), ((SSHSessionPoolKey) o).fields());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }

    @Override
    public String toString() {
        return "SSH:" + fHost + ":" + fPort;
    }
}
