/*
 * A network node known to the TelleTix monitoring server: its id, IP address and host name.
 */
package com.quavonia.mid.probe.telletix;

public class TelleTixNode {
    private final String fNodeId;
    private final String fIpAddress;
    private final String fHostname;

    public TelleTixNode(String nodeId, String ipAddress, String hostname) {
        fNodeId = nodeId;
        fIpAddress = ipAddress;
        fHostname = hostname;
    }

    public String getNodeId() { return fNodeId; }
    public String getIpAddress() { return fIpAddress; }
    public String getHostname() { return fHostname; }
}
