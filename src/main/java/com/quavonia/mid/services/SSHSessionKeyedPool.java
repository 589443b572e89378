/*
 * Holds one shared keyed pool of SSH sessions, grouped by SSHSessionPoolKey and built by an
 * SSHSessionPoolFactory that takes credentials from the credentials provider. The constructor
 * sizes total capacity from thread settings and registers a config listener that resizes it when
 * those settings change. It also sets per-key limits, idle eviction and borrow-time validation.
 * getSSHSessionFactory reaches the session factory through the pool's own factory, so it depends
 * on the singleton having been built with an SSHSessionPoolFactory.
 */
package com.quavonia.mid.services;

import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.util.AKeyedConnectionPool;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import java.util.List;

import org.apache.commons.pool2.KeyedPooledObjectFactory;

public class SSHSessionKeyedPool
extends AKeyedConnectionPool<SSHSessionPoolKey, ConnectionWrapper<SNC_SSHSession>> {

    /**
     * Eviction runs every AGE_INTERVAL_MS and removes sessions idle longer than this, so an unused
     * session lives between 5 and about 6 minutes.
     */
    private static long DEFAULT_SSH_SESSION_TIMEOUT = 300 * 1000;   // 5 min idle session get cleaned up
    private static final long AGE_INTERVAL_MS = 60 * 1000;  // run age balancing every minute
    private static final int DEFAULT_MAX_SESSION_POOL_SIZE = 25; // support minimum of 25 session in case 
    																// MAX_THREADS is low
    private static final int DEFAULT_SESSION_THREAD_RATIO = 150;
    private static final boolean TEST_ON_BORROW = true;
    private static final boolean TEST_ON_RETURN = false;

    /**
     * Used for both total and idle sessions per key, so a key never holds more than 3 sessions; a
     * returned session beyond the idle cap is destroyed rather than kept.
     */
    private static final int DEFAULT_MAX_SESSION_PER_KEY = 3;
    
    /*
     * SSH session pool
     */
    private final static SSHSessionKeyedPool SINGLETON = new SSHSessionKeyedPool(new SSHSessionPoolFactory(
    		CredentialsProviderFactory.getCredentialsProvider()));

    public static SSHSessionKeyedPool get() {
        return SINGLETON;
    }

    public static SSHSessionFactory getSSHSessionFactory() {
        return ((SSHSessionPoolFactory)(SINGLETON.getFactory())).getSSHSessionFactory();
    }
    
    public SSHSessionKeyedPool(KeyedPooledObjectFactory<SSHSessionPoolKey, ConnectionWrapper<SNC_SSHSession>> factory) {
        super(factory);
        
        setPoolCapacity();
        
        // Listen to MID config changes
        Config.get().registerListener(new UpdateConfigListener());

        setMaxTotalPerKey(DEFAULT_MAX_SESSION_PER_KEY);
        setMinEvictableIdleTimeMillis(DEFAULT_SSH_SESSION_TIMEOUT);
        setTimeBetweenEvictionRunsMillis(AGE_INTERVAL_MS);
        setMaxIdlePerKey(DEFAULT_MAX_SESSION_PER_KEY);
        // With zero minimum idle, no sessions are created in advance, and eviction may empty a key
        // completely.
        setMinIdlePerKey(0);
        setTestOnBorrow(TEST_ON_BORROW);    // if borrowed session is closed. make a new one.
        setTestOnReturn(TEST_ON_RETURN);
    }

    private void setPoolCapacity() {
        int maxThreads = Config.get().getIntProperty(MIDConfigParameter.MAX_THREADS, 55);
        int sessionThreadPercentage = Config.get().getIntProperty(MIDConfigParameter.SSH_POOL_THREAD_RATIO, DEFAULT_SESSION_THREAD_RATIO); // ssh sessions per main thread, in percent
    
        // The ratio is a percentage, and adding 50 before dividing rounds half up. With the
        // defaults, 55 threads at 150% give (8250+50)/100 = 83 sessions; 10 threads give
        // (1500+50)/100 = 15, which is raised to the floor of 25.
        int maxSession = Math.max(DEFAULT_MAX_SESSION_POOL_SIZE, (maxThreads * sessionThreadPercentage + 50) / 100); // rounding to nearest int
        setMaxTotal(maxSession);
    }
    
    class UpdateConfigListener implements Config.ConfigEventListener {
        @Override
        public void onConfigChange(List<String> modifiedParameters) {
            // A null list carries no changed names, so there is nothing to resize for.
            if (modifiedParameters == null)
                return;
            // Only thread-related parameters change capacity; per-key limits and eviction settings
            // stay as the constructor set them.
            if (modifiedParameters.contains(MIDConfigParameter.SSH_POOL_THREAD_RATIO.getName()) || 
                    modifiedParameters.contains(MIDConfigParameter.MAX_THREADS.getName())) {
                setPoolCapacity();
            }
               
        }

        @Override
        public void onConfigRestart(Config newConfig) { }

        @Override
        public void onConfigShutdown() { }
    };

}
