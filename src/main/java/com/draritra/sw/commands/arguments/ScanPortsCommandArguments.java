/*
 * Arguments of SCAN_PORTS: protocol and port list.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;

public class ScanPortsCommandArguments extends BaseCommandArguments {

    private final String protocol;
    private final String ports;

    public ScanPortsCommandArguments(ExecutionContext context, String protocol, String ports) {
        super(context);
        this.protocol = protocol;
        this.ports = ports;
    }

    public String getProtocol() { return protocol; }
    public String getPorts() { return ports; }
}
