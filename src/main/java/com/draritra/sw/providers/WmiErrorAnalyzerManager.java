/*
 * Refines WMI failures: when the WMI port of the host is unreachable the failure is reported as
 * a connection failure instead of the original error.
 */
package com.draritra.sw.providers;

import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.ConnectionFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.providers.wmi.WMIProviderImpl;

import java.net.InetSocketAddress;
import java.net.Socket;

public class WmiErrorAnalyzerManager {

    private static final int RPC_PORT = 135;

    public CategorizedException analyze(CategorizedException e, WMIProviderImpl provider) {
        String host = provider.getHostName();
        if (host == null || provider.isLocalWmiCollector(0))
            return e;
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, RPC_PORT), 2000);
            return e;
        } catch (Exception unreachable) {
            return new ConnectionFailureException(e, ExceptionCode.WMI_PORT_CLOSED, host);
        }
    }
}
