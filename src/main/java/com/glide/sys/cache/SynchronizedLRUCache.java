/*
 * A thread-safe map (all access synchronized on the cache) that holds at most a fixed number of entries and drops the least recently
 * used one when a new entry would exceed it.
 */
package com.glide.sys.cache;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SynchronizedLRUCache {
	private final Map<Object, Object> fMap;

	public SynchronizedLRUCache(final int maxEntries) {
		fMap = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				return size() > maxEntries;
			}
		};
	}

	public synchronized Object get(Object key) {
		return fMap.get(key);
	}

	public synchronized Object put(Object key, Object value) {
		return fMap.put(key, value);
	}

	public synchronized Object remove(Object key) {
		return fMap.remove(key);
	}

	/** A copy of the keys, so entries may be removed while walking it. */
	public synchronized Set<Object> keySet() {
		return new HashSet<Object>(fMap.keySet());
	}

	public synchronized void clear() {
		fMap.clear();
	}
}
