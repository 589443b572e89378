/*
 * Forward DNS scanner: resolves the name_to_resolve parameter to its addresses on the shared
 * lookup pool. OPEN when at least one address was found; info adds ip_addresses (comma separated).
 * Parameter DNS_timeoutMS bounds the wait (default 5000).
 */
package com.quavonia.mid.probe.shazzam.scanners;

import com.quavonia.mid.probe.shazzam.ScanResult;
import com.quavonia.mid.probe.shazzam.TransportProtocol;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class ResolveDNS extends APortScanner implements IPortScanner {
    private String fName;
    private Future<InetAddress[]> fLookup;
    private long fDeadline;
    private long fTimeoutMs;
    private boolean fDone;
    private String fAddresses;

    @Override
    public void init(Map params) {
        params.put("protocol", TransportProtocol.UDP);
        if (params.get("ip_address") == null)
            params.put("ip_address", "0.0.0.0");
        super.init(params);
        fName = getParamAsString(params, "name_to_resolve", null);
        fTimeoutMs = getParamAsLong(params, "DNS_timeoutMS", 5000L);
        fResult = ScanResult.CLOSED;
    }

    @Override
    public boolean hasNextPhase() {
        return !fDone;
    }

    @Override
    public void nextPhase() {
        super.nextPhase();
        if (fLookup == null) {
            final String name = fName;
            fLookup = DNS.LOOKUPS.submit(new Callable<InetAddress[]>() {
                @Override
                public InetAddress[] call() throws Exception {
                    return InetAddress.getAllByName(name);
                }
            });
            fDeadline = System.currentTimeMillis() + fTimeoutMs;
            return;
        }
        if (fLookup.isDone()) {
            try {
                StringBuilder sb = new StringBuilder();
                for (InetAddress a : fLookup.get())
                    sb.append(sb.length() > 0 ? "," : "").append(a.getHostAddress());
                if (sb.length() > 0) {
                    fAddresses = sb.toString();
                    fResult = ScanResult.OPEN;
                }
            } catch (Exception e) {
                fResult = ScanResult.IO_ERROR;
                setErrorMsgFromException("DNS resolution failed", e);
            }
            fDone = true;
        } else if (System.currentTimeMillis() >= fDeadline) {
            fLookup.cancel(true);
            fDone = true;
        }
    }

    @Override
    public long phaseCompleteTimeMs() {
        return 0;
    }

    @Override
    public void addInfo(Map info) {
        super.addInfo(info);
        safePut(info, "ip_addresses", fAddresses);
    }
}
