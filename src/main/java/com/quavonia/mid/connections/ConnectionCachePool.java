/*
 * Holds the connections for one cache key and a semaphore whose permit count is the factory's
 * allowed() value. A caller first calls take() to obtain a permit, then getAvailableConnection()
 * to reuse an idle live connection with a matching credential or have the factory create one.
 * Finally, release() clears the in-use flag and returns the permit. The cache's monitor thread
 * calls monitor() to kill idle connections past their timeout and keep alive the others, and the
 * synchronized methods keep those passes from overlapping with checkout or release. Counter metric
 * events record hits, misses, additions and removals.
 */
package com.quavonia.mid.connections;

import com.glide.util.Semaphore;
import com.glide.util.StringUtil;
import com.quavonia.mid.events.GenericCounterMetricEvent;
import com.quavonia.mid.services.Events;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 *  Stores connections within a pool.
 */
public class ConnectionCachePool
{
   // constants
   // **************
   private static final Logger fLogger = LoggerFactory.getLogger(ConnectionCachePool.class);
   private static final String METRIC_CACHE_REMOVE = "connection.cache.remove";
   private static final String METRIC_CACHE_ADD = "connection.cache.add";
   private static final String METRIC_CACHE_HIT = "connection.cache.hit";
   private static final String METRIC_CACHE_MISS = "connection.cache.miss";

   // Members
   // **************

   private static final boolean DEBUG = false;

   private List fConnections;
   /**
    * Permits equal fFactory.allowed(); take() acquires one and release() gives it back.
    */
   private Semaphore fSemaphore;
   private String fKey;
   private IConnectionFactory fFactory;
   /**
    * Tag of the most recent request that led to creating a connection, stored just before
    * fFactory.create(this).
    */
   private String fCredentialTag;
   // Constructors
   // **************

   /**
    *  Create a new pool for the specified key and factory.
    *
    *  @param key      key into the pool.
    *  @param factory  connection factory used to create new connections.
    */
   ConnectionCachePool(String key, IConnectionFactory factory)
   {
      fKey = key;
      fFactory = factory;
      fConnections = new ArrayList();
      fSemaphore = new Semaphore(fFactory.allowed());
      fSemaphore.setQuiet(true);
   }

   // Methods
   // **************

   /**
    *  Gets the first available connection in the connection pool, or creates a
    *  new connection if none are available.
    */
   synchronized AConnection getAvailableConnection(String credentialTag)
   {
      AConnection conn = null;

      AConnection candidate;
      int victimIndex = -1;
      // Example with allowed() 2 and connections [A in use, B idle with a credential lacking the
      // tag]: A is skipped, B is idle and the pool is full so it is killed and removed, and the
      // size check below then lets a new connection be created.
      for (int i = 0; i < fConnections.size(); i++)
      {
         candidate = (AConnection) fConnections.get(i);
         // In-use connections are skipped; dead ones are dropped and i is decremented so the
         // connection shifted into that index is still checked.
         if(candidate.isInUse())
         {
            // skip connections that are in use
         }
         else if (!candidate.isAlive())
         {
            // just remove the not alive ones
            fConnections.remove(i--);
         }
         else if (!StringUtil.notNil(credentialTag)|| candidate.getCredential() == null || candidate.getCredential().hasTag(credentialTag))
         {
            // A connection matches when no tag was requested, it has no credential, or its
            // credential carries the tag; the first match wins.
            conn = candidate;
            Events.fire(new GenericCounterMetricEvent(METRIC_CACHE_HIT));
            break;
         }
         else if (victimIndex < 0)
         {
            // Remember the first idle connection with a mismatched credential; it is closed
            // below only if nothing matches and the pool is full.
            victimIndex = i;
         }
      }

      if (conn == null && victimIndex >= 0 && fConnections.size() >= fFactory.allowed())
      {
         // We have hit the max number of connections, so lets close this one
         // since it is simply being stored in cache.
         AConnection victim = (AConnection) fConnections.get(victimIndex);
         victim.kill();
         // Evicting it frees room for a connection with the right credential.
         fConnections.remove(victimIndex);
         Events.fire(new GenericCounterMetricEvent(METRIC_CACHE_REMOVE));
      }

      // A new connection is made only when nothing matched and the list is below allowed(); with
      // allowed() 3 and two connections in use, a third is created.
      if(conn == null && fConnections.size() < fFactory.allowed())
      {
         // We are able to create a new one in our pool
         setCredentialTag(credentialTag);
         Events.fire(new GenericCounterMetricEvent(METRIC_CACHE_MISS));
         // The factory receives this pool and can read the requested tag via getCredentialTag(),
         // which is why the tag is stored first; the miss is counted even if create() returns
         // null.
         conn = fFactory.create(this);
         if(conn != null)
         {
            fConnections.add(conn);
            Events.fire(new GenericCounterMetricEvent(METRIC_CACHE_ADD));
         }
      }

      if(conn != null)
      {
         // We found a connection, so indicate we are using it
         // and pass it back
         conn.setKeepAlive();
         // Both deadlines restart at checkout, so an SSHConnection handed out at time 0 can be
         // killed from 120000 on if it is idle then.
         conn.setTimeout();
         // Marking in use inside this synchronized method keeps another caller or the monitor from
         // claiming it before the caller receives it.
         conn.setInUse(true);
      }

      return conn;
   }

   private void setCredentialTag(String credentialTag)
   {
      fCredentialTag = credentialTag;
   }

   public String getCredentialTag() {
      return fCredentialTag;
   }
   
   /**
    *  Monitors the connections in the pool, to see which need to be tickled
    *  or removed from the pool.  Returns <b>false</b> if this pool is now empty.
    *
    */
   synchronized boolean monitor(long now)
   {
      for(int i = 0; i < fConnections.size(); i++)
      {
         AConnection conn = (AConnection) fConnections.get(i);
         if(conn.isInUse() == false)
         {
            // A timeout of 0 or -1 disables killing, while a keep-alive of 0 or more is honoured;
            // e.g. timeout 120000 checked out at 1000 is killed on the first pass at or after
            // 121000 if idle.
            if(conn.getTimeoutIntervalMS() > 0 && now >= conn.getNextTimeoutMS())
            {
               conn.kill();
               fConnections.remove(i);
               // Step back so the connection shifted into index i is not skipped.
               i--;
               Events.fire(new GenericCounterMetricEvent(METRIC_CACHE_REMOVE));
            }
            else if(conn.getKeepAliveIntervalMS() >= 0 && now >= conn.getNextKeepAliveMS())
            {
               conn.keepAlive();
            }
         }
      }
      // An empty pool tells the cache to drop it from its map.
      return fConnections.size() > 0;
   }

   /**
    *  Releases the specified connection in the pool.  If <b>null</b> is passed
    *  in, just release the semaphore.
    */
   synchronized void release(AConnection conn)
   {
      // Null comes from the cache when no connection was produced; only the permit is returned
      // then.
      if(conn != null)
      {
         // This connection is now available
         conn.setInUse(false);
      }

      // Release the connection semaphore
      fSemaphore.release();
   }

   /**
    *  Waits for the pool's connection semaphore.
    */
   void take()
   {
      fLogger.info("Waiting for connection semaphore");
      // Blocks until a permit is free; each successful call must be matched by one release().
      fSemaphore.get(null);
      fLogger.info("Obtained connection semaphore");
   }

   /**
    *  Returns the key of this connection pool.
    */
   public String getKey()
   {
      return fKey;
   }

}
