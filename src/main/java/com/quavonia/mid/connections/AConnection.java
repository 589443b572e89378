/*
 * Base for pooled connections: it holds the owning pool, an in-use flag, an optional credential,
 * and two absolute deadlines derived from a keep-alive interval and a timeout interval. The pool
 * marks a connection in use when handing it out, and release() clears that flag. The cache's
 * background monitor reads the deadlines of idle connections to decide when to call keepAlive() or
 * kill(). Subclasses override isAlive(), kill() and reconnect() to bind these hooks to a real
 * transport; the base versions report alive and do nothing.
 */
package com.quavonia.mid.connections;

import com.draritra.automation_common.integration.creds.Credential;

/**
 *  Connection abstract class.
 */

public abstract class AConnection
{
   // Members
   // ******************

   protected ConnectionCachePool fPool;
   /**
    * Written by the pool: true from checkout until release(); the monitor never keeps alive or
    * kills a connection while this is true.
    */
   protected boolean fInUse;
   protected Credential fCredential;
   private long fKeepAliveIntervalMS = -1;
    // -1 indicates no keep alive interval is being used
   private long fTimeoutIntervalMS = -1;
    // -1 indicates no timeout interval is being used
   private volatile long fNextKeepAliveMS;
   /**
    * Absolute wall-clock deadlines written by checkout threads and read by the cache's monitor
    * thread, hence volatile. With the no-argument constructor both stay 0, but the monitor ignores
    * them because both intervals are then -1.
    */
   private volatile long fNextTimeoutMS;

   // Constructors
   // *****************

   /**
    *  Creates a new AConnection.
    */
   protected AConnection()
   {
   }

   /**
    *  Creates a new AConnection using the specified timeout interval.
    *
    *  @param timeoutMS  number of millisecond interval to wait for closing.
    */
   protected AConnection(long timeoutMS)
   {
      // Keep-alive is disabled here, so only the timeout deadline is meaningful.
      this(-1, timeoutMS);
   }

   /**
    *  Creates a new AConnection using the specified keep alive interval,
    *  and timeout interval.
    *
    *  @param keepAliveMS  number of millisecond interval which causes
    *                      keepAlive() to be called when reached.  For example:
    *                      To do nothing, pass in -1.
    *                      To get called each hour, pass in the number of milliseconds in an hour.
    *  @param timeoutMS    number of millisecond interval which causes
    *                      kill() to be called when reached.  For example:
    *                      To do nothing, pass in -1.
    *                      To get called each hour, pass in the number of milliseconds in an hour.
    */
   protected AConnection(long keepAliveMS, long timeoutMS)
   {
      this();
      fKeepAliveIntervalMS = keepAliveMS;
      fTimeoutIntervalMS = timeoutMS;
      // Deadlines are computed from the current time, e.g. timeoutMS 120000 at time 1000 gives a
      // next timeout of 121000; with -1 the deadline is one millisecond in the past, which the
      // monitor skips because it checks the interval first.
      setTimeout();
      setKeepAlive();
   }

   // Public Methods
   // *****************

   /**
    *  Returns <b>true</b> if this connection is still alive, and
    *  <b>false</b> otherwise.
    */
   protected boolean isAlive()
   {
      // The default treats every connection as alive, so the pool never prunes a base connection
      // as dead.
      return true;
   }

   /**
    *  Reconnects.
    */
   public void reconnect()
   {
   }

   /**
    *  Kills this connection during cleanup operations.
    */
   public void kill()
   {
   }

   /**
    *  Releases this connection back to its pool.
    */
   public void release()
   {
      // fPool must have been set through setPool first, otherwise this throws
      // NullPointerException; the pool clears the in-use flag and returns one permit.
      fPool.release(this);
   }

   /**
    *  Called if this connection's keep alive interval is reached.
    */
   protected void keepAlive()
   {
      // Only reschedules; without this the monitor would call keepAlive() on every pass once the
      // deadline had passed.
      setKeepAlive();
   }

   /**
    *  Returns the next time (in millis) that kill() should be called.
    */
   public long getNextTimeoutMS()
   {
      return fNextTimeoutMS;
   }

   /**
    *  Returns the next time (in millis) that keepAlive() should be called.
    */
   public long getNextKeepAliveMS()
   {
      return fNextKeepAliveMS;
   }

   /**
    *  Returns the timeout interval in millis, or -1 if none.
    */
   public long getTimeoutIntervalMS()
   {
      return fTimeoutIntervalMS;
   }

   /**
    *  Returns the keep alive interval in millis, or -1 if none.
    */
   public long getKeepAliveIntervalMS()
   {
      return fKeepAliveIntervalMS;
   }

   /**
    *  Returns <b>true</b> if this connection is still in use, and
    *  <b>false</b> otherwise.
    *
    */
   public boolean isInUse()
   {
      return fInUse;
   }

   /**
    *  If <b>true</b> is passed in, flags this connection as being in use.
    *  If <b>false</b> is passed in, flags this connection as
    *  not being in use.
    *
    */
   public void setInUse(boolean inUse)
   {
      fInUse = inUse;
   }

   /**
    *  Returns the pool for this connection.
    *
    */
   public ConnectionCachePool getPool()
   {
      return fPool;
   }

   /**
    *  Sets the pool for this connection.
    */
   public void setPool(ConnectionCachePool pool)
   {
      fPool = pool;
   }

   /**
    *  Returns the credential for this connection, or null if there is none.
    */
   public Credential getCredential()
   {
      return fCredential;
   }

   /**
    *  Sets the next time that the keepAlive method should be fired.
    */
   protected void setKeepAlive()
   {
      fNextKeepAliveMS = System.currentTimeMillis() + fKeepAliveIntervalMS;
   }

   /**
    *  Sets the next time that the kill method should be fired.
    */
   protected void setTimeout()
   {
      fNextTimeoutMS = System.currentTimeMillis() + fTimeoutIntervalMS;
   }
}
