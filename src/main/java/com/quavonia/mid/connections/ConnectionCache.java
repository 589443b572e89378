/*
 * Keeps one connection pool per key in a single process-wide instance, where a key is built from a
 * connection type, a host and an optional port. get() looks up or creates the pool under the map
 * lock, then waits for a pool permit outside that lock and asks the pool for a connection. A
 * daemon thread started with the instance wakes every ten seconds, lets each pool kill or keep
 * alive its idle connections, and drops pools that have become empty. Callers hand connections
 * back through AConnection.release(), which returns the permit.
 */
package com.quavonia.mid.connections;

import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  Cache containing connection pools by key, each limited to the number
 *  of connections allowed by its connection factory.
 *
 */
public class ConnectionCache
{
   // Constants
   // **************

   private static final int SHORT_MASK = 0xffff;
   /**
    * Delay between monitoring passes, so an idle connection may outlive its timeout deadline by up
    * to this long.
    */
   private static final long TICKLE_INTERVAL_MS = 10000L;

   // Singleton
   // **************

   private static ConnectionCache SINGLETON = new ConnectionCache();

   public static ConnectionCache instance()
   {
      return SINGLETON;
   }

   // Members
   // ************

   private Logger fLogger;
   private Map fConnectionPoolsByKey = new HashMap();
   /**
    * Creating this field starts the monitor thread, so monitoring begins as soon as the singleton
    * is built.
    */
   private ConnectionCacheTickler fTickler = new ConnectionCacheTickler();

   
   // Constructors
   // *************

   private ConnectionCache()
   {
      fLogger = LoggerFactory.getLogger(ConnectionCache.class);
      debug("Creating cache");
   }

   // Public Methods
   // *************

   /**
    *  Gets a connection given the specified connection factory, connection
    *  type, IP address or host name, and optional port.
    *
    */
   public AConnection get(IConnectionFactory factory,
                          CachedConnectionType type, String ipOrHost,
                          int port, String credentialTag)
   {
      String key = constructCacheKey(type.toString(), ipOrHost, port);
      return get(factory, key, credentialTag);
   }

   /**
    *  Gets a connection given the specified connection factory,
    *  and the specified key.
    *
    *  @param factory  the connection factory to use to create a new connection,
    *                  if necessary.
    *  @param key      the connection key.
    */
   public AConnection get(IConnectionFactory factory, String key, String credentialTag)
   {
      // Get or create the pool
      ConnectionCachePool pool = null;
      // Lookup and insertion share one lock, so two threads asking for a new key cannot create two
      // pools for it.
      synchronized(fConnectionPoolsByKey)
      {
         pool = (ConnectionCachePool) fConnectionPoolsByKey.get(key);
         if(pool == null)
         {
            // Create the new pool
            debug("Creating cache entry: " + key);
            pool = new ConnectionCachePool(key, factory);
            fConnectionPoolsByKey.put(key, pool);
         }
      }

      // Get the connection from the pool
      pool.take();
      // take() blocks until the pool grants a permit; it runs outside the map lock so waiting here
      // does not block lookups for other keys.
      debug("Connection taken from pool");
      boolean orphaned;
      synchronized(fConnectionPoolsByKey)
      {
         // The monitor may have dropped this pool while we waited; only use it if still cached.
         orphaned = fConnectionPoolsByKey.get(key) != pool;
      }
      if(orphaned)
      {
         pool.release(null);
         return get(factory, key, credentialTag);
      }
      AConnection conn = pool.getAvailableConnection(credentialTag);
      // A null result means every slot was in use or the factory produced nothing; the permit must
      // be given back here because the caller has nothing to release.
      if(conn == null)
      {
         // If we get no connection, release the taken lock.
         pool.release(null);
      }
      return conn;
   }

   /**
    *  Checks on cached connections that are not in use to see if they need
    *  to be tickled or closed down.
    */
   private void monitorConnections()
   {
      synchronized(fConnectionPoolsByKey)
      {
         debug("Monitoring active connections");
         long now = System.currentTimeMillis();
         Iterator it = fConnectionPoolsByKey.values().iterator();
         while(it.hasNext())
         {
            ConnectionCachePool pool = (ConnectionCachePool) it.next();
            // monitor() returns false once a pool holds no connections; removing it through the
            // iterator avoids ConcurrentModificationException, and a later get() for that key
            // builds a fresh pool.
            if(pool.monitor(now) == false)
            {
               // Remove this pool
               it.remove();
            }
         }
      }
   }

   /**
    *  Builds a connection key using the specified type, IP address or host
    *  name, and optional port.
    */
   public static String constructCacheKey(String type, String ipHost, int port)
   {
      String cacheKey = type + "://";
      // An empty host leaves the key as the type followed by :// with no host part.
      if(!StringUtil.nil(ipHost))
      {
         cacheKey += ipHost;
      }
      // A negative port is left out of the key; otherwise only its low 16 bits are used, so 70000
      // becomes 4464 and 22 stays 22.
      if(port >= 0)
      {
         // Convert from short to int
         cacheKey += ":" + Integer.toString(port & SHORT_MASK);
      }
      return cacheKey;
   }

   /**
    *  Prints the specified message if the debug property is on.
    */
   private void debug(String msg)
   {
      // Debug messages are logged at info level, and only while the DEBUG setting is on.
      if (Config.get().getBooleanProperty(MIDConfigParameter.DEBUG))
      {
         fLogger.info(msg);
      }
   }

   /**
    *  Drops all cached connection pools.
    */
   public void invalidate()
   {
      synchronized (fConnectionPoolsByKey)
      {
         // Pools removed here stay referenced by connections already handed out, so their
         // release() still returns permits to the old pool.
         fConnectionPoolsByKey.clear();
      }
   }
   // Private Classes
   // ***********************

   /**
    *  Cache ticker that occasionally checks up on the cache.
    */
   private class ConnectionCacheTickler
      extends Thread
   {
      private ConnectionCacheTickler()
      {
         setName("ConnectionCacheTickler");
         // Daemon, so this thread never keeps the process from exiting.
         setDaemon(true);
         start();
      }

      public void run()
      {
         try
         {
            for(;;)
            {
               waitTickleInterval();
               // An exception escaping monitorConnections leaves the loop, is logged, and ends
               // this thread, after which no further passes run.
               monitorConnections();
            }
         }
         catch(Exception e)
         {
            fLogger.error("Exception in ConnectionCacheTickler", e);
         }
      }

      private void waitTickleInterval()
      {
         try
         {
            // An interrupt only cuts the wait short; the loop then monitors early and carries on.
            sleep(TICKLE_INTERVAL_MS);
         }
         catch(InterruptedException e)
         {
         }
      }

   }   
}
