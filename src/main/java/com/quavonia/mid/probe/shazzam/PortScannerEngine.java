/*
 * Drives a set of phase-based port scanners to completion: every scanner whose current phase has
 * run out (phaseCompleteTimeMs reached) is moved to its next phase, until no scanner has a phase
 * left or the engine timeout passes. Scanners are cheap state machines (UDP taps, asynchronous
 * lookups), so one thread serves them all.
 */
package com.quavonia.mid.probe.shazzam;

import com.quavonia.mid.probe.shazzam.scanners.IPortScanner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PortScannerEngine implements IShazzamConstants {
    private static final long POLL_MS = 10;

    private final List<IPortScanner> fPending = new ArrayList<IPortScanner>();
    private final List<IPortScanner> fCompleted = new ArrayList<IPortScanner>();

    public void add(IPortScanner scanner) {
        fPending.add(scanner);
    }

    public void run(Services services) {
        long deadline = System.currentTimeMillis() + DEFAULT_ENGINE_TIMEOUT_MS;
        while (!fPending.isEmpty()) {
            long now = System.currentTimeMillis();
            Iterator<IPortScanner> it = fPending.iterator();
            while (it.hasNext()) {
                IPortScanner s = it.next();
                if (!s.hasNextPhase()) {
                    it.remove();
                    fCompleted.add(s);
                } else if (now >= s.phaseCompleteTimeMs() || now >= deadline) {
                    s.nextPhase();
                }
            }
            if (now >= deadline + POLL_MS * 100) {
                fCompleted.addAll(fPending);
                fPending.clear();
            }
            if (!fPending.isEmpty()) {
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    fCompleted.addAll(fPending);
                    fPending.clear();
                }
            }
        }
    }

    public List getCompleted() {
        return fCompleted;
    }
}
