/*
 * Limits how many analytics probes of each type run at once. Every type has a resizable pool of
 * permits (one by default); the RCA configuration from the instance resizes the pools. A release
 * only returns a permit the calling thread actually holds, because probes release in a finally
 * block even when they failed to acquire.
 */
package com.quavonia.analytics.util;

import com.draritra.sa.analytics.common.model.AnalyticProbeType;
import com.draritra.sa.analytics.common.model.RCAConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class AnalyticsProbePermitManager {
    private static final AnalyticsProbePermitManager INSTANCE = new AnalyticsProbePermitManager();

    private final Map<AnalyticProbeType, Pool> fPools = new EnumMap<>(AnalyticProbeType.class);
    private final ThreadLocal<Set<AnalyticProbeType>> fHeld = new ThreadLocal<Set<AnalyticProbeType>>() {
        @Override
        protected Set<AnalyticProbeType> initialValue() {
            return EnumSet.noneOf(AnalyticProbeType.class);
        }
    };

    private AnalyticsProbePermitManager() {
        for (AnalyticProbeType type : AnalyticProbeType.values())
            fPools.put(type, new Pool(1));
    }

    public static AnalyticsProbePermitManager get() {
        return INSTANCE;
    }

    public boolean acquireLock(AnalyticProbeType type) {
        if (fHeld.get().contains(type))
            return true;
        if (!fPools.get(type).tryAcquire())
            return false;
        fHeld.get().add(type);
        return true;
    }

    public void releaseLock(AnalyticProbeType type) {
        if (fHeld.get().remove(type))
            fPools.get(type).release();
    }

    /**
     * Sets each type's permit count from the configuration property whose name contains the type
     * name (case-insensitive) and holds a positive number. Returns false if the configuration is
     * null or names no count at all.
     */
    @SuppressWarnings("unchecked")
    public synchronized boolean resetSemaphoreCount(RCAConfiguration configuration) {
        if (configuration == null)
            return false;
        Map<String, Object> values;
        try {
            values = new ObjectMapper().convertValue(configuration, Map.class);
        } catch (IllegalArgumentException e) {
            return false;
        }
        boolean changed = false;
        for (AnalyticProbeType type : AnalyticProbeType.values()) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getValue() instanceof Number && e.getKey().toLowerCase().contains(type.name().toLowerCase())
                        && ((Number) e.getValue()).intValue() > 0) {
                    fPools.get(type).resize(((Number) e.getValue()).intValue());
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static class Pool extends Semaphore {
        private int fSize;

        Pool(int size) {
            super(size);
            fSize = size;
        }

        synchronized void resize(int size) {
            if (size > fSize)
                release(size - fSize);
            else if (size < fSize)
                reducePermits(fSize - size);
            fSize = size;
        }
    }
}
