/*
 * A cached provider result with when it was stored, when it was last used and how often.
 */
package com.draritra.sw.cache;

import java.io.Serializable;

public class ProviderResultCacheValue<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object result;
    private long resultTime = System.currentTimeMillis();
    private long lastHit = resultTime;
    private long hitCounter;

    public ProviderResultCacheValue(Object result) {
        this.result = result;
    }

    public Object getResult() { return result; }
    public long getResultTime() { return resultTime; }
    public void setResultTime(long resultTime) { this.resultTime = resultTime; }
    public long getLastHit() { return lastHit; }
    public void setLastHit(long lastHit) { this.lastHit = lastHit; }
    public long getHitCounter() { return hitCounter; }
    public void setHitCounter(long hitCounter) { this.hitCounter = hitCounter; }

    /** This value when it was stored within the given number of seconds, else null. */
    public ProviderResultCacheValue<T> noOlder(int seconds) {
        return System.currentTimeMillis() - resultTime <= seconds * 1000L ? this : null;
    }
}
