/*
 * Where and how to reach one SNMP agent: address, port, version, community string (v1/v2c) or
 * SNMPv3 security, request timeout and retry count.
 */
package com.quavonia.mid.probe.snmp.api;

import java.net.InetAddress;

public class PeerParameters {
    private final InetAddress fAddress;
    private final int fPort;
    private final SnmpVersion fVersion;
    private final String fCommunityString;
    private final SnmpV3Security fV3Security;
    private int fTimeoutMs;
    private int fRetryCount;

    public PeerParameters(InetAddress address, int port, SnmpVersion version, String communityString, int timeoutMs, int retryCount) {
        this(address, port, version, communityString, null, timeoutMs, retryCount);
    }

    public PeerParameters(InetAddress address, int port, SnmpVersion version, SnmpV3Security v3Security, int timeoutMs, int retryCount) {
        this(address, port, version, null, v3Security, timeoutMs, retryCount);
    }

    private PeerParameters(InetAddress address, int port, SnmpVersion version, String community, SnmpV3Security v3,
            int timeoutMs, int retryCount) {
        fAddress = address;
        fPort = port;
        fVersion = version;
        fCommunityString = community;
        fV3Security = v3;
        fTimeoutMs = timeoutMs;
        fRetryCount = retryCount;
    }

    public InetAddress getAddress() { return fAddress; }
    public int getPort() { return fPort; }
    public SnmpVersion getVersion() { return fVersion; }
    public String getCommunityString() { return fCommunityString; }
    public SnmpV3Security getV3Security() { return fV3Security; }
    public int getTimeoutMs() { return fTimeoutMs; }
    public void setTimeoutMs(int timeoutMs) { fTimeoutMs = timeoutMs; }
    public int getRetryCount() { return fRetryCount; }
    public void setRetryCount(int retryCount) { fRetryCount = retryCount; }
}
