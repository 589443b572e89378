/*
 * An SLP service URL, "service:<type>://<host>[:<port>][/<path>]"; the port is 0 when the URL
 * gives none.
 */
package com.draritra.slp;

public class SlpServiceUrl {
    private final String fUrl;
    private final String fHost;
    private final int fPort;

    public SlpServiceUrl(String url) {
        fUrl = url;
        int start = url.indexOf("://");
        String rest = start < 0 ? "" : url.substring(start + 3);
        int slash = rest.indexOf('/');
        String hostPort = slash < 0 ? rest : rest.substring(0, slash);
        int at = hostPort.lastIndexOf('@');
        if (at >= 0)
            hostPort = hostPort.substring(at + 1);
        int colon = hostPort.startsWith("[") ? hostPort.indexOf(':', hostPort.indexOf(']')) : hostPort.lastIndexOf(':');
        int port = 0;
        if (colon >= 0) {
            try {
                port = Integer.parseInt(hostPort.substring(colon + 1));
            } catch (NumberFormatException e) {
                port = 0;
            }
            hostPort = hostPort.substring(0, colon);
        }
        fHost = hostPort.replace("[", "").replace("]", "");
        fPort = port;
    }

    public String getHost() {
        return fHost;
    }

    public int getPort() {
        return fPort;
    }

    @Override
    public String toString() {
        return fUrl;
    }
}
