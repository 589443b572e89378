/*
 * A communication port seen on a host: local port and address, the remote end, protocol,
 * state and the processes owning it.
 */
package com.draritra.sw.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommunicationPortDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer port;
    private String localAddress;
    private String foreignAddress;
    private String foreignPort;
    private String protocol;
    private String state;
    private String sockName;
    private List<String> pidList = new ArrayList<String>();

    public CommunicationPortDTO() {
    }

    public CommunicationPortDTO(Integer port, String pid, String foreignAddress, String foreignPort, String protocol,
            String state, String sockName) {
        this.port = port;
        this.foreignAddress = foreignAddress;
        this.foreignPort = foreignPort;
        this.protocol = protocol;
        this.state = state;
        this.sockName = sockName;
        if (pid != null)
            pidList.add(pid);
    }

    public Integer getPort() { return port; }
    public String getLocalAddress() { return localAddress; }
    public void setLocalAddress(String localAddress) { this.localAddress = localAddress; }
    public String getForeignAddress() { return foreignAddress; }
    public String getForeignPort() { return foreignPort; }
    public String getProtocol() { return protocol; }
    public String getState() { return state; }
    public String getSockName() { return sockName; }
    public List<String> getPidList() { return pidList; }

    public void setPid(String pid) {
        if (pid != null && !pidList.contains(pid))
            pidList.add(pid);
    }

    @Override
    public String toString() {
        return protocol + " " + localAddress + ":" + port + " -> " + foreignAddress + ":" + foreignPort + " " + state
                + " pids=" + pidList;
    }
}
