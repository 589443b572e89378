/*
 * Runs this MID server as a node of an Apache Ignite cluster, with the cluster layout taken from
 * the instance's cluster records. start() builds an IgniteConfiguration from this MID's record and
 * every cluster it belongs to, starts the node, and decides leadership: the oldest node leads
 * unless the records already name another MID as leader. Leadership and node status are written
 * back through ClusterAccessor after each change, and handleLeaderChange() repeats the oldest-node
 * check later. The accessor methods hand out Ignite caches, streamers, compute and metrics only
 * while isRunning() holds, and otherwise throw CacheException.
 */
package com.quavonia.mid.cluster.ignite;

import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.glideapp.ecc.ECCAgentDistributedClusterStatus;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.quavonia.mid.cluster.dal.ClusterAccessor;
import com.quavonia.mid.cluster.dal.MIDAccessor;
import com.quavonia.mid.cluster.event.IgniteDiscoveryEvent;
import com.quavonia.mid.cluster.event.IgniteNodeStartedEvent;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Events;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.cache.CacheException;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteCluster;
import org.apache.ignite.IgniteCompute;
import org.apache.ignite.IgniteDataStreamer;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMetrics;
import org.apache.ignite.cluster.ClusterMetrics;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.events.EventType;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

/**
 * Not thread-safe: fState, fIgnite, fLeaderId and fIsLeader are plain fields read and written with
 * no locking. fClusterIds and fMidSysId are filled by getConfig() and later read by the leader
 * check and the status updates, so start() must run before either.
 */
public class IgniteClusterManager implements Closeable {
    private static final String CLUSTER_NAME = "clusterName";
    private static final String ERROR_MESSAGE_FAILED_START_SERVER = "Failed to start the Ignite server.";
    private static final String DEFAULT_ERROR_MESSAGE = "None";
    /**
     * Null until start() succeeds, and again after an isolated node closes itself or after
     * clearState().
     */
    private Ignite fIgnite;
    private boolean fIsLeader;
    /** Tcp port. */
    private int fPort;
    /** Ignite port range. */
    private int fPortRange = 1;
    /** MID sys id for the node. */
    private String fMidSysId;
    /** List of cluster ids MID is part of. */
    ArrayList<String> fClusterIds = Lists.newArrayList();

    private ClusterAccessor fClusterAccessor;
    private MIDAccessor fMidAccessor;
    private String fLeaderId;
    private final Config fMidConfig;
    private static final Logger fLogger = LoggerFactory.getLogger(IgniteClusterManager.class);
    private static final int DEFAULT_TIME_OUT = 180; // in seconds
    private int fFailureDetectionTimeout;
    private ClusterState fState = ClusterState.STOPPED;
    private IgniteDiscoveryEvent fDiscoveryListener;

    public IgniteClusterManager(Config midConfig) {
        fClusterAccessor = new ClusterAccessor();
        fMidAccessor = new MIDAccessor();

        // The timeout setting is in seconds and is kept in milliseconds, so the default 180
        // becomes 180000. It is used as both the failure detection timeout and the discovery join
        // timeout.
        fMidConfig = midConfig;
        // If parameter is not set DEFAULT_TIME_OUT will be used.
        fFailureDetectionTimeout = fMidConfig.getIntProperty(MIDConfigParameter.DISTRIBUTED_CLUSTER_DEFAULT_TIMEOUT, DEFAULT_TIME_OUT) * 1000;
    }


    /**
     * Does nothing unless the state is STOPPED. It also does nothing when getConfig() returns
     * null, and then the node record is not updated because the finally block sits inside that
     * branch.
     */
    public void start() {
        if(fState == ClusterState.STOPPED) {
            IgniteConfiguration igniteConfig = getConfig();
            String errorMessage = "";
            if (igniteConfig != null) {
                try {
                    setState(ClusterState.STARTING);
                    boolean partOfValidCluster = true;
                    fIgnite = Ignition.getOrStart(igniteConfig);
                    if (fIgnite != null) {
                        // Only the oldest node may lead, and it must also find no other MID
                        // recorded as leader of any of its clusters.
                        if (isOldestInTheCluster()) {
                            if (noOtherLeaderInTheCluster()) {
                                fIsLeader = true;
                                updateClusterStatus(ECCAgentDistributedClusterStatus.STARTED);
                            } else {
                                // Another leader is already assigned, so this node could not reach the rest of the
                                // cluster and has formed a new cluster on its own. Stop this node.
                                fLogger.info("Stopping this node because it is not able to connect to other members of the cluster and has formed new cluster of its own.");
                                setState(ClusterState.ERROR);
                                partOfValidCluster = false;
                                errorMessage = "Node was not able to connect with rest of the cluster member. Stopped it so that it does not form new cluster";
                                // Closing a lone node that has formed its own cluster leaves
                                // fIgnite null, so getNodeStatus reports ERROR with the message
                                // set just above.
                                fIgnite.close();
                                fIgnite = null;
                            }
                        }
                        if (partOfValidCluster) {
                            registerListenerForEvent();
                            // The leader is the oldest node in the cluster.
                            fLeaderId = fIgnite.cluster().forOldest().node().attribute("sys_id").toString();
                            setState(ClusterState.STARTED);
                            Events.fire(new IgniteNodeStartedEvent());
                        }
                    } else {
                        errorMessage = ERROR_MESSAGE_FAILED_START_SERVER;
                        fLogger.error(ERROR_MESSAGE_FAILED_START_SERVER);
                    }
                } catch (Exception ex) {
                    setState(ClusterState.ERROR);
                    if (fIgnite != null) {
                        fIgnite.close();
                        fIgnite = null;
                    }
                    fLogger.error(String.format("%s. Error %s", ERROR_MESSAGE_FAILED_START_SERVER, ex));
                    errorMessage = ex.toString();
                } finally {
                    // Runs on success, on an isolated node and on an exception, so the node record
                    // always reflects the outcome. The status comes from
                    // getNodeStatus(errorMessage).
                    updateNode(errorMessage);
                }
            }
        }
    }
    
    public void setState(ClusterState state) {
        fState = state;
    }
    public ClusterState getState() {
        return fState;
    }

    /**
     * Closes Ignite only while isRunning() holds. fIgnite and fIsLeader are kept, and clearState()
     * resets them.
     */
    public void stop(){
        if (isRunning()) {
            fIgnite.close();
            setState(ClusterState.STOPPED);
        }
    }

    /**
     * Writes DEFAULT_ERROR_MESSAGE with fIgnite null, so getNodeStatus records the node as
     * STOPPED, not ERROR.
     */
    public void clearState() {
        fIgnite = null;
        fIsLeader = false;
        setState(ClusterState.STOPPED);
        fLeaderId = "";
        updateNode(DEFAULT_ERROR_MESSAGE);
    }

    /**
     * Needs a started node, since fIgnite and fLeaderId are dereferenced. When the new oldest node
     * is this one, it takes over the leader role and registers the listener for node failures.
     */
    public void handleLeaderChange() {
        fLogger.info("Checking if leader has changed");
        if (leaderChanged()) {
            fLeaderId = (String) fIgnite.cluster().forOldest().node().attribute("sys_id");
            fLogger.info(String.format("New Leader is %s", fLeaderId));
            if(isOldestInTheCluster()) {
                fLogger.info("This node is new leader.");
                fIsLeader = true;
                registerListenerForEvent();
                updateClusterStatus(ECCAgentDistributedClusterStatus.STARTED);
            }
            updateNode(DEFAULT_ERROR_MESSAGE);
        }
    }

    public boolean isLeader() {
        return fIsLeader;
    }

    public <K, V> IgniteCache<K, V> getOrCreateCache(CacheConfiguration<K, V> cacheCfg) {
        if (isRunning()) {
            return fIgnite.getOrCreateCache(cacheCfg);
        }
        throw new CacheException("Server not started");
    }

    public ExecutorService getExecutorService() {
        if(isRunning()) {
            return fIgnite.executorService();
        }
        throw new CacheException("Ignite server not started, Attempted to get executor service");
    }

    public <K, V> IgniteDataStreamer<K, V> getDataStreamer(String cacheName) {
        if(isRunning()) {
            return fIgnite.dataStreamer(cacheName);
        }

        throw new CacheException("Ignite server not started, Attempted to get data streamer");
    }

    /**
     * All three checks are needed: the state says start() finished, and fIgnite.active() confirms
     * the Ignite instance itself is active.
     */
    public boolean isRunning() {
        return fState == ClusterState.STARTED && fIgnite != null && fIgnite.active();
    }

    public Collection<String> getCacheNames() {
        if(isRunning()) {
            return fIgnite.cacheNames();
        }
        throw new CacheException("Ignite server not started,Attempted to get cache names");
    }

    public CacheMetrics getCacheMetrics(String cacheName) {
        if(isRunning()) {
            // Asking for metrics of a cache that does not exist creates it, because this goes
            // through getOrCreateCache.
            return fIgnite.getOrCreateCache(cacheName).metrics();
        }
        throw new CacheException("Ignite server not started,Attempted to get cache metrics");
    }

    public IgniteCompute getCompute() {
        if(isRunning()) {
            return fIgnite.compute();
        }
        throw new CacheException("Ignite server not started,Attempted to get Ignite compute instance");
    }

    public IgniteCluster getCluster() {
        if(isRunning()) {
            return fIgnite.cluster();
        }
        throw new CacheException("Ignite server not started,Attempted to get Ignite cluster instance");
    }

    public ClusterMetrics getClusterMetrics() {
        if(isRunning()) {
            return fIgnite.cluster().localNode().metrics();
        }
        throw new CacheException("Ignite server not started,Attempted to get cluster metrics");
    }

    @Override
    public void close() throws IOException {
        stop();
    }

    private boolean leaderChanged() {
        // Compared without regard to case, against the sys_id attribute of the current oldest
        // node.
        return !fLeaderId.equalsIgnoreCase((String) fIgnite.cluster().forOldest().node().attribute("sys_id"));
    }

    private boolean isOldestInTheCluster() {
        // Compares node IDs, so it is true for a node that is alone in its cluster.
        return fIgnite.cluster().localNode().id().equals(fIgnite.cluster().forOldest().node().id());
    }

    /**Creates Ignite config using information from cluster table */
    private IgniteConfiguration getConfig() {
        // Returns null, and start() then does nothing, when there is no MID record, when the query
        // gives anything other than exactly one row, or when the MID belongs to no cluster.
        IGlideRecord thisMid  = fMidAccessor.getMidInstance();
        
        if(thisMid != null) {
            thisMid.query();
            if (thisMid.getRowCount() != 1) {
                fLogger.info("getAgentRecord() does not return exactly 1 record: " + thisMid.getRowCount());
                return null;
            }
            
            thisMid.next();
            fMidSysId = thisMid.getValue("sys_id");
            // Get list of cluster MID is part of.
            ArrayList<Cluster> clusters = fClusterAccessor.getClusters(fMidSysId);
            // If MID is not part of any cluster then return null because no cluster node will need to start on MID.
            if(clusters == null || clusters.size() == 0) {
                fLogger.info("MID is not part of any cluster so we will not start cluster node on this MID.");
                return null;
            }
            // Only the first cluster supplies the port, the port count and the clusterName
            // attribute. Members are still gathered from all clusters.
            fPort = clusters.get(0).getPort();
            int portCount = clusters.get(0).getPortCount();
            // Integer division, so a count of 7 gives a range of 3. A count of zero or less keeps
            // fPortRange at 1, meaning a single discovery port and a single communication port.
            if(portCount > 0) {
                // The given port range is divided into two ranges (TCP discovery range) and (TCP communication range).
                // So effectively each range will be half the total range.
                fPortRange = Math.max(1, portCount / 2);
            }

            Set<String> ipsWithPort = getMemberConfig(clusters);
            HashMap<String, String> userAttrs = getUserAttributes(thisMid);
            userAttrs.put(CLUSTER_NAME, clusters.get(0).getName());
            fLogger.info(String.format("Cluster node user attributes: %s", userAttrs));
            // set configuration
            IgniteConfiguration config = new IgniteConfiguration();
            config.setUserAttributes(userAttrs);
            config.setDiscoverySpi(getDiscoveryConfig(ipsWithPort));
            config.setCommunicationSpi(getCommunicationConfig());
            // Built from the MID's ip_address and sys_id, so each MID on a host gets a distinct
            // instance name.
            config.setIgniteInstanceName(thisMid.getValue("ip_address") + "_" + fMidSysId);
            // Ignite records only the event types included here, so the listener added in
            // registerListenerForEvent receives events only for these three types.
            config.setIncludeEventTypes(EventType.EVT_NODE_FAILED, EventType.EVT_NODE_LEFT, EventType.EVT_NODE_SEGMENTED);
            config.setFailureDetectionTimeout(fFailureDetectionTimeout);
            config.setLifecycleBeans(new IgniteLifeCycleBean());
            config.setGridLogger(new ClusterLogger(fMidConfig));

            // Set the maximum number of threads allowed to be used by StripedExecutor
            int maxThreads = fMidConfig.getIntProperty(MIDConfigParameter.DISTRIBUTED_CLUSTER_MAX_STRIPED_THREADPOLL_THREADS, -1);
            // -1 means the setting is absent, and Ignite keeps its own striped pool size.
            if(maxThreads != -1) {
                config.setStripedPoolSize(maxThreads);
            }

            fLogger.info(String.format("Cluster node configuration: %s", config.toString()));

            return config;
        }

        return null;
    }

    /** Gets list of members to add to cluster */
    private Set<String> getMemberConfig(ArrayList<Cluster> clusters) {
        // A HashSet, so a member that belongs to several clusters is listed once.
        Set<String> membersIP = new HashSet<>();
        // Concat all members from each cluster.
        fClusterIds.clear();
        clusters.forEach(cluster -> { 
                        fClusterIds.add(cluster.getId());
                        membersIP.addAll(cluster.getMemberIPs());
                    });
        
        Set<String> ipsWithPort = new HashSet<>();
        // Add port to ip address.
        membersIP.forEach(ip -> ipsWithPort.add(String.format("%s:%d..%d", ip, fPort, fPort+(fPortRange-1))));
        fLogger.info(String.format("Cluster members: %s", StringUtil.join(ipsWithPort)));
        return ipsWithPort;
    }

    /** Creates user attribute */
    private HashMap<String, String> getUserAttributes(IGlideRecord thisMid) {
        HashMap<String, String> userAttrs = Maps.newHashMap();
        userAttrs.put("sys_id", thisMid.getValue("sys_id"));
        userAttrs.put("name", thisMid.getValue("name"));
        userAttrs.put("sys_domain", thisMid.getValue("sys_domain"));
        userAttrs.put("sys_domain_path", thisMid.getValue("sys_domain_path"));
        // Capabilities are looked up by fMidSysId, which getConfig sets before calling this.
        userAttrs.put("capabilities", StringUtil.join(fMidAccessor.getCapabilities(fMidSysId)));
        return userAttrs;
    }

    /** Creates discovery settings */
    private TcpDiscoverySpi getDiscoveryConfig(Set<String> ipsWithPort) {
        TcpDiscoverySpi spi = new TcpDiscoverySpi();
        TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
        ipFinder.setAddresses(ipsWithPort);
        spi.setIpFinder(ipFinder);
        // Discovery binds the first free port from fPort through fPort + fPortRange - 1, the same
        // range the member addresses point at.
        spi.setLocalPort(fPort);
        spi.setLocalPortRange(fPortRange);
        // Enable the failure detection timeout for discovery.
        spi.failureDetectionTimeoutEnabled(true);
        // The join timeout equals the failure detection timeout, so a node that cannot reach any
        // member gives up after that many milliseconds.
        spi.setJoinTimeout(fFailureDetectionTimeout);
        return spi;
    }

    /** Creates communication settings */
    private TcpCommunicationSpi getCommunicationConfig() {
        TcpCommunicationSpi spi = new TcpCommunicationSpi();
        // Communication ports follow the discovery port range. For example with fPort = 50500 and fPortRange = 100 the local port range for TcpDiscoverySpi will be 50500..50599 and for TcpCommunicationSpi 50600..50699.
        spi.setLocalPort(fPort + fPortRange);
        spi.setLocalPortRange(fPortRange);
        return spi;
    }

    /** Returns status of distributed cluster node based on status of cluster and any error. */
    private ECCAgentDistributedClusterStatus getNodeStatus(String errorMessage) {
        // STARTED when an active Ignite instance exists. Otherwise ERROR when the message is not
        // nil and not "None" (any case), and STOPPED in every other case.
        return fIgnite != null && fIgnite.active() ? ECCAgentDistributedClusterStatus.STARTED : (!StringUtil.nil(errorMessage) && !DEFAULT_ERROR_MESSAGE.equalsIgnoreCase(errorMessage) ? ECCAgentDistributedClusterStatus.ERROR : ECCAgentDistributedClusterStatus.STOPPED) ;
    }

    /** Registers listener for nodes failing, leaving or being segmented from the cluster. */
    private void registerListenerForEvent() {
        // Listens only on this node. Each call replaces the previously added IgniteDiscoveryEvent
        // listener, and both start() and handleLeaderChange() make this call.
        if (fDiscoveryListener != null) {
            fIgnite.events().stopLocalListen(fDiscoveryListener);
        }
        fDiscoveryListener = new IgniteDiscoveryEvent();
        fIgnite.events().localListen(fDiscoveryListener, EventType.EVT_NODE_FAILED, EventType.EVT_NODE_LEFT, EventType.EVT_NODE_SEGMENTED);
    }

    private void updateNode(String errorMessage) {
        updateNode(getNodeStatus(errorMessage), errorMessage);
    }

    private void updateNode(ECCAgentDistributedClusterStatus status, String errorMessage){
        // Records this MID's status, its leader flag, the current leader's sys_id and the message,
        // keyed by fMidSysId.
        fClusterAccessor.createOrUpdateClusterNode(fMidSysId, status, fIsLeader, fLeaderId, errorMessage);
    }

    private void updateClusterStatus(ECCAgentDistributedClusterStatus status){
        updateClusterStatus(status, DEFAULT_ERROR_MESSAGE);
    }

    private void updateClusterStatus(ECCAgentDistributedClusterStatus status, String errorMessage){
        // Applies one status to every cluster in fClusterIds.
        fClusterAccessor.updateClusterStatus(fClusterIds, status, errorMessage);
    }

    /**
     * Returns false as soon as any cluster records a leader other than this MID. A recorded leader
     * equal to fMidSysId counts as no other leader, so a restarted leader can take its role back.
     */
    private boolean noOtherLeaderInTheCluster() {
        // This node should not be part of any cluster which has a leader assigned.
        for(int i=0; i<fClusterIds.size(); i++){
            String leaderId = fClusterAccessor.getLeaderId(fClusterIds.get(i));
            if(StringUtil.notNil(leaderId) && !leaderId.equals(fMidSysId)){
                return false;
            }
        }
        return true;
    }
}
