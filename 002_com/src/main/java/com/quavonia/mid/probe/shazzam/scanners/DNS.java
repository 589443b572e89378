/*
 * Reverse DNS scanner: looks up the host names of the target address. The lookup runs on a shared
 * pool when the first phase starts; the scan is OPEN when a name other than the address itself was
 * found, CLOSED otherwise. Info adds host_names (comma separated). Parameter DNS_timeoutMS bounds
 * the wait (default 5000).
 */
package com.quavonia.mid.probe.shazzam.scanners;

import com.quavonia.mid.probe.shazzam.ScanResult;
import com.quavonia.mid.probe.shazzam.TransportProtocol;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class DNS extends APortScanner implements IPortScanner {
    static final ExecutorService LOOKUPS = Executors.newFixedThreadPool(16, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "shazzam-dns");
            t.setDaemon(true);
            return t;
        }
    });

    private Future<String> fLookup;
    private long fDeadline;
    private long fTimeoutMs;
    private boolean fDone;
    private String fHostNames;

    @Override
    public void init(Map params) {
        params.put("protocol", TransportProtocol.UDP);
        super.init(params);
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
            final byte[] addr = fIP.getAddressAsBytes();
            fLookup = LOOKUPS.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return InetAddress.getByAddress(addr).getCanonicalHostName();
                }
            });
            fDeadline = System.currentTimeMillis() + fTimeoutMs;
            return;
        }
        if (fLookup.isDone()) {
            try {
                String name = fLookup.get();
                if (name != null && !name.equals(fIP.getAddressAsString())) {
                    fHostNames = name;
                    fResult = ScanResult.OPEN;
                }
            } catch (Exception e) {
                fResult = ScanResult.IO_ERROR;
                setErrorMsgFromException("DNS lookup failed", e);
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
        safePut(info, "host_names", fHostNames);
    }
}
