/*
 * Contract for a keyed store of serializable values, with size limits, lookup by entry age, and a
 * helper that turns argument arrays into keys.
 */
package com.draritra.sw.cache;

import java.io.Serializable;

/**
 * An provider interface for storing commands results
 */
public interface CacheProvider<K,V extends Serializable> {

    V get(K key);

    void put(K key, V obj);

    void remove(K key);

    int getSize();

    int getMaxEntriesInCache();

    int getMaxTimeInCache();

    void clear();

    V getEntryNotOlderThan(K key, int minutes);

    String buildArgsKey(Object[] args);
}
