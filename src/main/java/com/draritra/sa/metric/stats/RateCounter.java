/*
 * Counts events and reports their rate per second over the interval between two syncs.
 */
package com.draritra.sa.metric.stats;

import java.util.concurrent.atomic.AtomicLong;

public class RateCounter {
    private final AtomicLong fCount = new AtomicLong();
    private long fLastCount;
    private long fLastSync = System.currentTimeMillis();
    private double fRate;

    public void increment() {
        fCount.incrementAndGet();
    }

    /** Recomputes the rate from the events counted since the previous sync. */
    public synchronized RateCounter sync() {
        long now = System.currentTimeMillis();
        long count = fCount.get();
        if (now > fLastSync) {
            fRate = (count - fLastCount) * 1000.0 / (now - fLastSync);
            fLastCount = count;
            fLastSync = now;
        }
        return this;
    }

    @Override
    public synchronized String toString() {
        return String.format("%.2f/s", fRate);
    }
}
