package com.draritra.sw.cache;

import java.io.Serializable;

/**
 * Simple interface for cache providers
 *
 */
public interface CacheProvider<K, V extends Serializable> {

	
	/**
	 * Returns Object from cache using key K.
	 * 
	 * @param key cache key
	 * @return Object implementing interface Serializable (for durability of cache entries), or null if value not in cache.
	 */
	V get(K key);

	/**
	 * Puts Object into cache with key.
	 * 
	 * @param key cache key
	 * @param entity Object implementing interface Serializable (for durability of cache entries)
	 */	
	void put(K key, V entity);	
		
	/**
	 * Removes Object from cache using key K.
	 * 
	 * @param key cache key
	 * 
	 */	
	void remove(K key);	
	
	/**
	 * Returns size of  cache provider.
	 * 
	 * @return size of  cache provider 
	 */
	int getSize();


	/**
	 * Removes all entries from  cache provider.
	 * 
	 */
	void clear();

	/**
	 * Returns the cached entry for the key, unless it is older than the given time.
	 * 
	 * @param key cache key
	 * @param lastUpdatedEpchMS oldest accepted update time, in epoch milliseconds
	 * 
	 * @return Object implementing interface Serializable (for durability of cache entries), or null if no such value was stored in the cache or such value was stored
	 * in the cache but the cached value was last updated before the lastUpdatedEpchMS time (cached value is obsolete).
	 */
	V getEntryNotOlderThan(K key, Long lastUpdatedEpchMS);
}
