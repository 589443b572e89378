/*
 * A host and port pair.
 */
package com.draritra.sw.dto;

import java.io.Serializable;

public class HostPort implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String host;
    private final int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() { return host; }
    public int getPort() { return port; }

    @Override
    public String toString() { return host + ":" + port; }
}
