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
    private String fFound;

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
            fLookup = LOOKUPS.submit(lookup());
            fDeadline = System.currentTimeMillis() + fTimeoutMs;
            return;
        }
        if (fLookup.isDone()) {
            try {
                fFound = accept(fLookup.get());
                if (fFound != null)
                    fResult = ScanResult.OPEN;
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

    /** The lookup run on the shared pool: the target address's host name. */
    protected Callable<String> lookup() {
        final byte[] addr = fIP.getAddressAsBytes();
        return () -> InetAddress.getByAddress(addr).getCanonicalHostName();
    }

    /** What the answer found, or null when it found nothing (a name that is only the address). */
    protected String accept(String answer) {
        return answer != null && !answer.equals(fIP.getAddressAsString()) ? answer : null;
    }

    /** The info key the finding is reported under. */
    protected String infoKey() {
        return "host_names";
    }

    @Override
    public long phaseCompleteTimeMs() {
        return 0;
    }

    @Override
    public void addInfo(Map info) {
        super.addInfo(info);
        safePut(info, infoKey(), fFound);
    }
}
