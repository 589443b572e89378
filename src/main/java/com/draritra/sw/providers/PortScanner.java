/*
 * Scans the usual management ports (SSH, WMI/RPC, WinRM, SNMP) of a context's host and records
 * them as the context's scanned ports.
 */
package com.draritra.sw.providers;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.ProviderType;

public class PortScanner {

    private static final String TCP_PORTS = "22,135,5985,5986";
    private static final String UDP_PORTS = "161";

    public static void scanPorts(ExecutionContext ctx) {
        IPortScannerProvider scanner = (IPortScannerProvider) ctx.getDiscoveryProvider(ProviderType.PORTSCANNER);
        if (scanner == null)
            return;
        scanner.setHost(ctx.getManagementIP());
        ctx.updateScannedPorts(scanner.scanPorts(TCP_PORTS, ProtocolFamily.TCP));
        ctx.updateScannedPorts(scanner.scanPorts(UDP_PORTS, ProtocolFamily.UDP));
    }
}
