/*
 * Identifies a pooled SNMP session from probe parameters: target (source), port (default 161),
 * timeout in milliseconds (snmp_timeout, default 1500), retries (snmp_retries, default 1) and the
 * VLAN index (index) that gives the community suffix "@index" and the SNMPv3 context "vlan-index".
 * makeUnique keeps the key from matching any other, for one-off sessions.
 */
package com.quavonia.mid.probe.snmp.api;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class SnmpSessionPoolKey {
    private final String fTarget;
    private final int fPort;
    private final long fTimeout;
    private final int fRetries;
    private final String fIndex;
    private String fUnique = "";

    public SnmpSessionPoolKey(Map<String, String> params) {
        fTarget = params.get("source");
        fPort = toInt(params.get("port"), 161);
        fTimeout = toInt(params.get("snmp_timeout"), 1500);
        fRetries = toInt(params.get("snmp_retries"), 1);
        String index = params.get("index");
        fIndex = index == null || index.trim().isEmpty() || "0".equals(index.trim()) ? "" : index.trim();
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getTarget() { return fTarget; }
    public int getPort() { return fPort; }
    public long getTimeout() { return fTimeout; }
    public int getRetries() { return fRetries; }
    public String getCiscoCommunityStringIndex() { return fIndex; }

    public String getCiscoVlanContext() {
        return fIndex.isEmpty() ? "" : "vlan-" + fIndex;
    }

    public void makeUnique() {
        fUnique = UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SnmpSessionPoolKey))
            return false;
        SnmpSessionPoolKey k = (SnmpSessionPoolKey) o;
        return Objects.equals(fTarget, k.fTarget) && fPort == k.fPort && fTimeout == k.fTimeout && fRetries == k.fRetries
                && fIndex.equals(k.fIndex) && fUnique.equals(k.fUnique);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fTarget, fPort, fTimeout, fRetries, fIndex, fUnique);
    }

    @Override
    public String toString() {
        return fTarget + ":" + fPort;
    }
}
