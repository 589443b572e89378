/*
 * Arguments of OPEN_PORTS / PROCESS_ON_PORT: a port and address, filtering on the local or the
 * foreign end of connections.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;

public class PortCommandArguments extends BaseCommandArguments {

    public enum FilterType { LOCAL_ADDRESS_AND_PORT, FOREIGN_ADDRESS_AND_PORT }

    private final Integer port;
    private final String address;
    private final FilterType filter;

    public PortCommandArguments(ExecutionContext context, Integer port, String address, FilterType filter) {
        super(context);
        this.port = port;
        this.address = address;
        this.filter = filter;
    }

    public Integer getLocalPort() { return port; }
    public String getLocalAddress() { return address; }
    public FilterType getFilter() { return filter; }

    /**
     * True when this (a connection seen on the host) satisfies the requested filter: same filter
     * type, and the requested port and address are either unset, a wildcard, or equal.
     */
    public boolean accept(PortCommandArguments requested) {
        if (requested == null || requested.filter != filter)
            return false;
        if (requested.port != null && !requested.port.equals(port))
            return false;
        String a = requested.address;
        return a == null || a.isEmpty() || "*".equals(a) || "0.0.0.0".equals(a) || a.equals(address);
    }

    /** Address and port joined by the separator, "*" standing for an unset address. */
    public String getFilterValueAsString(String separator) {
        String a = address == null || address.isEmpty() ? "*" : address;
        return a + separator + (port == null ? "*" : String.valueOf(port));
    }
}
