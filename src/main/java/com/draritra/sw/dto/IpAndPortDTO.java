/*
 * An IP address and port to test.
 */
package com.draritra.sw.dto;

import java.io.Serializable;

public class IpAndPortDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String ip;
    private final String port;

    public IpAndPortDTO(String ip, String port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() { return ip; }
    public String getPort() { return port; }
}
