/*
 * Base for typed wrappers around one named Ignite cache and its data streamer, both obtained from
 * the IgniteClusterManager singleton. Subclasses supply the cache configuration and may adjust the
 * streamer settings or supply a stream receiver. initialize names the configuration, creates or
 * fetches the cache, then builds and configures the streamer. Every accessor goes through getCache
 * or getStreamer, which re-run initialize when the cache is missing or closed, so a closed cache
 * is reopened on its next use. Initialization throws CacheException when the local node is not
 * running.
 */
package com.quavonia.mid.cluster.cache;

import com.quavonia.mid.MIDServer;
import com.quavonia.mid.cluster.ignite.IgniteClusterManager;

import java.util.Map;

import javax.cache.CacheException;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteDataStreamer;
import org.apache.ignite.IgniteDataStreamerTimeoutException;
import org.apache.ignite.IgniteInterruptedException;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.query.Query;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.stream.StreamReceiver;

public abstract class IgniteBaseCache<K, V> {
    
    /**
     * Applied to the configuration in initialize, overriding any name the subclass configuration
     * carried.
     */
    protected String fCacheName;
    private IgniteCache<K, V> fCache = null;
    /**
     * Replaced with a fresh streamer on every initialize.
     */
    protected volatile IgniteDataStreamer<K, V> fStreamer = null;
    
    public IgniteBaseCache(String cacheName) {
        this(cacheName, true);
    }
    
    /**
     * With initialize true, getCacheConfiguration runs before the subclass constructor body, so it
     * must not depend on subclass fields. With false, the first accessor call initializes instead.
     */
    public IgniteBaseCache(String cacheName, boolean initialize) {
        fCacheName = cacheName;
        if (initialize) {
            initialize();
        }
    }

    protected abstract CacheConfiguration<K, V> getCacheConfiguration();

    public boolean containsKey(K key) throws CacheException {
        return getCache().containsKey(key);
    }

    /**
     * In JCache terms, clear empties the cache without notifying listeners or writers, whereas
     * removeAll below does notify them.
     */
    public void truncate() {
        if(!getCache().isClosed()) {
            getCache().clear();
        }
    }
    
    public void clear() {
        if (!getCache().isClosed()){
            getCache().removeAll();
        }
    }

    public void put(K key, V value) throws CacheException {
        IgniteCache<K, V> cache = getCache();
        cache.put(key, value);
    }

    public V get(K Key) throws CacheException {
        IgniteCache<K, V> cache = getCache();
        return cache.get(Key);
    }

    public int getCacheCount() {
      // Counts primary entries only, so backup copies on other nodes are not counted twice.
      return getCache().size(CachePeekMode.PRIMARY);
    }

    public boolean remove(K key) {
        return getCache().remove(key);
    }

    public boolean putIfAbsent(K key, V val) throws CacheException {
        return getCache().putIfAbsent(key, val);
    }

    public IgniteCache<K, V> getCache() {
        // Lazily opens the cache on first use and reopens it after close, so callers never see a
        // closed handle.
        if(fCache == null || fCache.isClosed()) {
            initialize();
        }
        return fCache;
    }
    
    public V localPeek(K key, CachePeekMode... peekModes) {
      // Reads only this node's copy in the given peek modes.
      return getCache().localPeek(key, peekModes);
    }

    public <R> QueryCursor<R> query(Query<R> qry) {
        return getCache().query(qry);
    }

    private void initialize() {
        CacheConfiguration<K, V> cacheCfg = getCacheConfiguration();
        cacheCfg.setName(fCacheName);
        IgniteClusterManager clusterManager = MIDServer.getSingleton(IgniteClusterManager.class);
        if(!clusterManager.isRunning()) {
            // Thrown before fCache is assigned, so any earlier handle stays in place.
            throw new CacheException("Ignite local node is not running");
        }
        fCache = clusterManager.getOrCreateCache(cacheCfg);
        
        fStreamer = clusterManager.getDataStreamer(fCacheName);
        
        // The subclass hook runs before the receiver is attached, on every initialize, because
        // each one yields a new streamer.
        setStreamerProperties();
        StreamReceiver<K, V> receiver = getDataStreamerReceiver();
        if (receiver != null) {
            fStreamer.receiver(receiver);
        }
    }
    
    public void close() throws CacheException, IgniteInterruptedException, IgniteDataStreamerTimeoutException {
        // Passing true cancels buffered entries not yet flushed, so they never reach the cache.
        closeStreamer(true);
        if (fCache != null) {
            fCache.close();
        }
    }
    
    protected void setStreamerProperties() {
        // Buffered entries are flushed every 1000 ms; subclasses override this to tune the
        // streamer.
        fStreamer.autoFlushFrequency(1000);
    };
    
    public String getCacheName() {
        return fCacheName;
    }
    
//get the DataStreamer for this cache
    public IgniteDataStreamer<K, V> getStreamer(){
        // Also reinitializes when only the streamer is missing, which also replaces the cache
        // handle.
        if ((fStreamer == null) || (fCache == null) || (fCache.isClosed()) ) {
            initialize();
        }
        return fStreamer;
    }
    
//add data to the DataStreamer for this cache
    public void addToStream(K key, V val) throws CacheException, IgniteInterruptedException, IllegalStateException, IgniteDataStreamerTimeoutException {
       // Data is buffered and reaches the cache on flush, on auto-flush or when the streamer
       // closes.
       getStreamer().addData(key, val);
    }
    
//add collection of data to the DataStreamer for this cache
    public void addToStream(Map<K, V> metrics) throws CacheException, IgniteInterruptedException, IllegalStateException, IgniteDataStreamerTimeoutException {
       getStreamer().addData(metrics);
    }
    
    
//close cache's DataStreamer; if cancel then cancel all outstanding stream data
    public void closeStreamer(boolean cancel) throws CacheException, IgniteInterruptedException, IgniteDataStreamerTimeoutException {
        // The streamer is closed only while its cache is open; otherwise it is left alone.
        if (fStreamer != null && fCache!=null && !fCache.isClosed()) {
            fStreamer.close(cancel);
        }
    }
    
//By default the StreamReceiver is null and the DataStreamer default is used; use this method to supply a different StreamReceiver.  
//If a StreamReceiver is defined then it will be called for each entry in the stream (in lieu of put)
    protected StreamReceiver<K, V> getDataStreamerReceiver() {
        //no receiver required by default
        return null;
    }

}
