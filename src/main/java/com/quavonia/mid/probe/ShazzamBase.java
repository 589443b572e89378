/*
 * Base of the port-scanner ("shazzam") probes. probe() sets up the packet regulator shared by all
 * scanners of the probe (parameter packets_per_second); subclasses split their addresses into
 * chunks of getChunkSize (parameter chunk_size) and scan each through syncProcessChunk, which runs
 * processChunk while holding the lock that keeps scans of different probes from overlapping.
 */
package com.quavonia.mid.probe;

import com.quavonia.mid.probe.shazzam.IShazzamConstants;
import com.quavonia.mid.probe.shazzam.Services;
import com.quavonia.mid.probe.shazzam.scanners.IRegulator;
import com.draritra.commons.networks.IPCollection;

import java.util.List;
import java.util.Map;

public abstract class ShazzamBase extends AProbe implements IShazzamConstants {
    protected IRegulator fRegulator;

    public ShazzamBase(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void probe() {
        fRegulator = new Regulator(getIntParameter("packets_per_second", DEFAULT_PACKETS_PER_SECOND));
    }

    protected int getChunkSize() {
        return Math.max(1, getIntParameter("chunk_size", DEFAULT_CHUNK_SIZE));
    }

    protected void syncProcessChunk(Services services, Map params, List results, IPCollection chunk) {
        synchronized (ShazzamBase.class) {
            processChunk(services, params, results, chunk);
        }
    }

    protected abstract void processChunk(Services services, Map params, List results, IPCollection thisChunk);

    /** Lets one packet through every 1/rate seconds. */
    private static class Regulator implements IRegulator {
        private final long fIntervalNanos;
        private long fNext = System.nanoTime();

        Regulator(int packetsPerSecond) {
            fIntervalNanos = 1000000000L / Math.max(1, packetsPerSecond);
        }

        @Override
        public synchronized void regulate() {
            long now = System.nanoTime();
            if (fNext > now) {
                try {
                    Thread.sleep((fNext - now) / 1000000L, (int) ((fNext - now) % 1000000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            fNext = Math.max(now, fNext) + fIntervalNanos;
        }
    }
}
