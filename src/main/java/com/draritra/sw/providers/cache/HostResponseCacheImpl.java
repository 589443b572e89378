package com.draritra.sw.providers.cache;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.FileSystem;
import com.draritra.sw.log.DiscoLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A host response cache utility builds a database of host requests and responses
 * (using a Provider --> Host --> Key tree).
 * Cache records or plays back database. Calling host responses will ask the cache utility for responses. 
 * If response was already calculated for host and provider the response r will be returned.  
 * 
 * In other words, <host, provider, key> -> object.
 */

public class HostResponseCacheImpl implements HostResponseCache {

	/**
	 * Nested as provider, then host, then key, then response. load replaces this whole tree.
	 */
	private Map <String, Map<String, Map<String, Serializable>>> maps = new HashMap<String, Map<String, Map<String, Serializable>>>();
	private CacheState state = CacheState.DISABLED;
	
	
	private static DiscoLog logger = DiscoLog.getLogger(HostResponseCacheImpl.class);

	/* (non-Javadoc)
	 * @see com.draritra.sw.providers.cache.HostResponseCache#add(java.lang.String, java.lang.String, java.lang.String, java.io.Serializable)
	 */
	@Override
	public synchronized void add(String host, String providerType, String key, Serializable obj) {
		
		// Outside RECORD, add silently does nothing, so entries build up only while recording.
		if(!(state.equals(CacheState.RECORD)))
			return;
		
		// Missing provider and host levels are created on demand. A repeated key overwrites the
		// earlier response.
		Map<String, Map<String, Serializable>> map = maps.get(providerType);
		if (map == null) {
			map = new HashMap<String, Map<String, Serializable>>();
			maps.put(providerType, map);
		}

		Map<String, Serializable> hostMap = map.get(host);
		if (hostMap == null) {
			hostMap = new HashMap<String, Serializable>();
			map.put(host, hostMap);
		}
		hostMap.put(key, obj);
	}
	
	
	/* (non-Javadoc)
	 * @see com.draritra.sw.providers.cache.HostResponseCache#flush(java.lang.String)
	 */
	@Override
	public void flush(String filePath) {
		// A null or empty path falls back to cache.ser in the home directory.
		filePath = getFilePath(filePath);
		OutputStream file;
		try {
			// Opening the file truncates any existing content before the new tree is written.
			file = new FileOutputStream(filePath);
			OutputStream buffer = new BufferedOutputStream(file);
			ObjectOutput output = new ObjectOutputStream(buffer);
			try{
				// The whole tree is written as one object, which load reads back with a single
				// readObject.
				output.writeObject(maps);
			}
			finally{
				// Closing the object stream flushes the buffer and closes the underlying file
				// stream.
				output.close();
				}  
		} catch (IOException ex){
			// Write errors are only logged; callers get no exception.
			logger.error("Failed to flush host responses cache file " + filePath + ". " + ex);
		}
		
	}
	

	/* (non-Javadoc)
	 * @see com.draritra.sw.providers.cache.HostResponseCache#get(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Serializable get(String host, String providerType, String key) {

		// Each missing level returns null.
		Map<String, Map<String, Serializable>> map = maps.get(providerType);
		if (map == null)
			return null;
		Map<String, Serializable> hostMap = map.get(host);
		if (hostMap == null)
			return null;
		else
			return hostMap.get(key);
		
	}
	
	
	/* (non-Javadoc)
	 * @see com.draritra.sw.providers.cache.HostResponseCache#load(java.lang.String)
	 */
	@Override
	public void load(String filePath){
		filePath = getFilePath(filePath);
		InputStream file;
		try {
			file = new FileInputStream(filePath);
			InputStream buffer = new BufferedInputStream(file);
			ObjectInput input;
			try{
				input = new ObjectInputStream (buffer);
			}
			catch (IOException ex){
				file.close();
				throw ex;
			}
			try{
			      // Replaces the current tree entirely, discarding anything recorded before the
			      // load.
			      maps = (Map<String, Map<String, Map<String, Serializable>>>)input.readObject();   // [provider], [host], [key], [object]				
			}
			finally{
			  input.close();
			}
		} catch (ClassNotFoundException ex){
			logger.error("Failed to load host responses cache file " + filePath + ". " + ex.toString());
	    } catch (IOException ex){
		  logger.error("Failed to load host responses cache file " + filePath + ". " + ex.toString());
		}
	}
	
	
	private static String getFilePath(String filePath){
		if (StringUtil.notNil(filePath)) return filePath;
		// Joined with a backslash: a home path of C:\mid gives C:\mid\cache.ser.
		return FileSystem.get().getHomePath() + "\\cache.ser";
	}


	@Override
	public CacheState getState() {
		return state;
	}
	
	@Override
	public void setState(CacheState newState){
		// Switching state leaves stored responses untouched.
		state = newState;
	}
	
}
