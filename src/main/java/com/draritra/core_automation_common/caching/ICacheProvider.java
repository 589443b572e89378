/*
 * Loads the value a cache holds for a key, when the cache does not have it yet.
 */
package com.draritra.core_automation_common.caching;

public interface ICacheProvider<K, V> {
	V get(K key);
}
