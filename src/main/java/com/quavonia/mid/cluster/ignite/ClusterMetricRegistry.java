/*
 * Singleton that gathers a fixed set of performance values from Ignite node and cache metrics by
 * reflection. Two maps from a constant key to PerfMetricMetaData, holding a label and a getter
 * name, are filled at construction. Each collect call looks up every getter on the ClusterMetrics
 * or CacheMetrics interface, invokes it on the object supplied by IgniteClusterManager and stores
 * the result under the label. Both collectors return an empty map when the node is not running,
 * and cache metrics come only from the leader. INSTANCE is built when the class loads, so the
 * IgniteClusterManager singleton must be available then.
 */
package com.quavonia.mid.cluster.ignite;

import com.google.common.collect.Maps;
import com.quavonia.mid.MIDServer;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.ignite.cache.CacheMetrics;
import org.apache.ignite.cluster.ClusterMetrics;

/**
 * This registry is used for metric gathering for the Cluster Node and Cache resources
 */

public class ClusterMetricRegistry {

    /**Cache Metrics Labels */
    public static final String AVG_CACHE_GET_TIME = "%s_avg_cache_get_time";
    /**
     * These keys only index the registry map; the %s in them is never formatted, only the labels
     * are.
     */
    public static final String AVG_CACHE_PUT_TIME = "%s_avg_cache_put_time";
    public static final String CACHE_KEYS_SIZE = "%s_cache_keys_size";
    public static final String CACHE_HIT_PERCENT = "%s_get_cache_hit_percent";
    
    /**Cluster Node Metrics Labels */
    public static final String HEAP_MEM_TOTAL = "heap_memory_total";
    public static final String HEAP_MEM_USED = "heap_memory_use";
    public static final String CURRENT_CPU_LOAD = "current_cpu_load";
    
    
    private static final Logger fLog = LoggerFactory.getLogger(ClusterMetricRegistry.class);
    
    /**
     * Output keys come from each entry's label, not from this map's key.
     */
    private Map<String, PerfMetricMetaData> fCacheMetricRegistry;
    private Map<String, PerfMetricMetaData> fClusterNodeMetricRegistry;
    

    private IgniteClusterManager fIgniteManager;
    /**
     * Resolved with Class.forName on every collection call.
     */
    private String fReflectionPathForCacheMetrics = "org.apache.ignite.cache.CacheMetrics";
    private String fReflectionPathForNodeMetrics = "org.apache.ignite.cluster.ClusterMetrics";

    
    
    /**
     * Created eagerly, so the constructor's cluster manager lookup happens when the class is first
     * used.
     */
    private static ClusterMetricRegistry INSTANCE = new ClusterMetricRegistry();
    
    private ClusterMetricRegistry() {
        fIgniteManager = getClusterManager();
        initializeCacheMetrics();
        initializeNodeMetrics();
    }
    
    public static ClusterMetricRegistry getInstance(){
        return INSTANCE;
    }
    
    /**
     * Collect the cluster nodes metrics registered in {@link #fClusterNodeMetricRegistry}
     * @return Map of ClusterNode scoped Metrics with metric label as their key
     */
    public Map<String, Object> collectNodeMetrics() {
        
        // A new empty map each call, so callers may modify the result.
        if(!fIgniteManager.isRunning()){ 
            return Maps.newHashMap();
        }
        
        Map<String, Object> nodeMetrics = Maps.newHashMap();

        ClusterMetrics clusterMetricObj = fIgniteManager.getClusterMetrics();

        try {
            // getDeclaredMethod finds only methods declared directly on this interface, so each
            // registered getter must be declared there.
            Class cls = Class.forName(fReflectionPathForNodeMetrics);

            for (Map.Entry<String, PerfMetricMetaData> entry : fClusterNodeMetricRegistry.entrySet()) {
                Method method = cls.getDeclaredMethod(entry.getValue().getMethodName());
                // If any getter fails, the loop stops and the map keeps only the metrics gathered
                // before the failure.
                nodeMetrics.put(entry.getValue().getLabelName(), method.invoke(clusterMetricObj));

            }
        } catch (Exception e) {
            fLog.error("Exception in extracting node metrics of the cluster", e);
        }
       
        return nodeMetrics;


    }
    
    /**
     * Collects the cache metrics registered in {@link #fCacheMetricRegistry} for every cache
     * in the cluster; only the leader node collects them
     * @return Map of the cache metrics with cache specific label name as their key
     */
    public Map<String, Object> collectCacheMetrics() {
        if(!fIgniteManager.isRunning()){ 
            return Maps.newHashMap();
        }
        
        Map<String, Object> cacheMetricMap = Maps.newHashMap();

        // A running node that is not the leader gets an empty map.
        if (!(fIgniteManager.isLeader())){
            // Only the leader collects cache metrics
            return cacheMetricMap;
        }

        for (String cacheName : fIgniteManager.getCacheNames()) {
            fLog.debug("Printing Metrics for Cache name {}", cacheName);
            CacheMetrics cacheMetrics = fIgniteManager.getCacheMetrics(cacheName); 
                        
            // The try sits inside the per-cache loop, so a failure skips the rest of that cache
            // but the remaining caches are still collected.
            try {
                Class cls = Class.forName(fReflectionPathForCacheMetrics);
    
                for (Map.Entry<String, PerfMetricMetaData> entry : fCacheMetricRegistry.entrySet()) {
                    PerfMetricMetaData metadata = entry.getValue();
                    Method method = cls.getDeclaredMethod(metadata.getMethodName());
                    // For a cache named jobs, the label %s.cache.keys.size becomes
                    // jobs.cache.keys.size.
                    String metricName = prepareMetricName(entry.getValue().getLabelName(), cacheName);
                    cacheMetricMap.put(metricName, method.invoke(cacheMetrics));
    
                }
            } catch (Exception e) {
                fLog.error("Exception in extracting cache metrics of the cluster", e);
            }
            fLog.debug("Complete cache metrics {}", cacheMetrics);
        }
        
        return cacheMetricMap;
    }
    
    /**
     * @param mName : metric name as supplied for the cache
     * @param cacheName : name of the cache 
     * @return : formated metric key name
     */
    private String prepareMetricName(String mName, String cacheName) {
        return String.format(mName, cacheName);
    }

    private void initializeCacheMetrics() {
        fCacheMetricRegistry = Maps.newHashMap();
        // HashMap order is unspecified, so metrics are collected in no fixed order.
        fCacheMetricRegistry.put(AVG_CACHE_GET_TIME, new PerfMetricMetaData("%s.avg.cache.get.time(µs)", "getAverageGetTime"));
        fCacheMetricRegistry.put(AVG_CACHE_PUT_TIME, new PerfMetricMetaData("%s.avg.cache.put.time(µs)", "getAveragePutTime"));
        fCacheMetricRegistry.put(CACHE_KEYS_SIZE, new PerfMetricMetaData("%s.cache.keys.size", "getKeySize"));
        fCacheMetricRegistry.put(CACHE_HIT_PERCENT, new PerfMetricMetaData("%s.cache.hit.percentage", 
                                                            "getCacheHitPercentage"));
    }
    
    private void initializeNodeMetrics() {
        fClusterNodeMetricRegistry = Maps.newHashMap(); 
        // Node labels carry no %s because they are never formatted with a cache name.
        fClusterNodeMetricRegistry.put(HEAP_MEM_TOTAL, new PerfMetricMetaData("Total.heap.memory(Bytes)", "getHeapMemoryTotal"));
        fClusterNodeMetricRegistry.put(HEAP_MEM_USED, new PerfMetricMetaData("Used.heap.Memory(Bytes)", "getHeapMemoryUsed"));
        fClusterNodeMetricRegistry.put(CURRENT_CPU_LOAD, new PerfMetricMetaData("current.CPU.load", "getCurrentCpuLoad"));
    }
    
    /**
     * Package-private and called from the constructor, so INSTANCE keeps the manager looked up at
     * class load.
     */
    IgniteClusterManager getClusterManager() {
        return MIDServer.getSingleton(IgniteClusterManager.class);
    }
    
    
}
