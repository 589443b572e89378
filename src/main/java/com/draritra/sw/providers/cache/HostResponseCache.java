package com.draritra.sw.providers.cache;

import java.io.Serializable;

public interface HostResponseCache {

	/**
	 * An hostResponse is a response r that was calculated for host h and provider p. 
	 * The objects created by the provider requires a key. Calling host responses will ask the cache utility for 
	 * responses. If response was already calculated for host and provider the response r will be returned.	  
	 * In other words, <host, provider, key> -> r.  
	 */

	void add(String host, String providerType, String key, Serializable obj);
	/**
	 * Returns null when nothing is stored for the triple. The arguments are ordered host,
	 * provider, key, but storage nests provider, host, key.
	 */
	Serializable get(String host, String providerType, String key);

	/**
	 * load: reads the host responses from file.
	 * flush: writes the host responses to file.
	 */	
	
	void load(String filePath);
	void flush(String filePath);		
	
	CacheState getState();
	void setState(CacheState newState);
	
	
	/**
	 * In HostResponseCacheImpl only RECORD lets add store entries; get ignores the state.
	 */
	enum CacheState { 
		DISABLED, 	// not in record nor play mode
		RECORD, 	// recording responses
		PLAY		// playing responses
	}	
}
