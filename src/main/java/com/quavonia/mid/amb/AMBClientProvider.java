/*
 * Keeps at most one AMB client subscribed to the primary instance's ECC channel. It connects on a
 * background daemon thread and tears the client down on close, on reconnect or when configuration
 * disables it. connect and disconnect share fClient, fConnectThread and fIsClosed under the
 * fCloseLock monitor, while fConnectLock keeps initialize and reconnect attempts from overlapping
 * and drops a second attempt with a warning instead of queueing it. close marks the provider
 * closed first, so a connect already under way disconnects the client it has just subscribed
 * instead of keeping it.
 */
package com.quavonia.mid.amb;

import com.glideapp.ecc.ECCMessage;
import com.google.inject.Inject;
import com.quavonia.mid.Instance;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Instances;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.glide.amb.AMBClient;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AMBClientProvider implements Closeable {
    private static final Logger fLogger = LoggerFactory.getLogger(AMBClientProvider.class);

    @FunctionalInterface
    private interface Procedure {
        void execute();
    }

    private final static int CLOSE_WAIT_TIME_MILLISECS = 5000;

    
    /**
     * Taken only through tryLock in executeInLock, so a caller is never blocked and loses its turn
     * instead.
     */
    private Lock fConnectLock = new ReentrantLock();
    /**
     * Monitor guarding fClient, fConnectThread and fIsClosed; connect never holds it across the
     * subscribe call.
     */
    private Object fCloseLock = new Object();
    private AMBClient fClient;
    private Thread fConnectThread;
    /**
     * Set by close and never cleared, so once closed, connect returns at once.
     */
    private boolean fIsClosed;

    @Inject
    public AMBClientProvider() {
            // Registered at construction, so toggling the disable parameter takes effect for the
            // provider's whole life.
            Config.get().registerListener(new ConfigListener());
    }

    public void initialize() {
          fLogger.info("Initializing AMB client...");
          // The new thread runs connect under fConnectLock; if another attempt holds the lock, the
          // thread only logs and ends.
          Runnable r = () -> executeInLock(this::connect);
          Thread t = new Thread(r);
          t.setName("AMBClientProvider");
          t.setPriority(Thread.MAX_PRIORITY);
          t.setDaemon(true);
          t.start();
          // Recorded so that close can interrupt and join the thread; connect also sets it to
          // itself and clears it when done.
          synchronized(fCloseLock) {
              fConnectThread = t;
          }
  }

  public void reconnect() {
      fLogger.warn("Reconnecting AMB channel..");
      // Reconnect does nothing at all when another attempt holds the lock, because initialize runs
      // only after a successful disconnect.
      if (executeInLock(this::disconnect)) {
          initialize();
      }
  }
    

    @Override
    public void close() throws IOException {
        Thread connectThread;
        synchronized (fCloseLock) {
            // Set before the interrupt, so a running connect sees it either in its first check or
            // when it publishes its client.
            fIsClosed = true;
            connectThread = fConnectThread;
            fConnectThread = null;
        }
        if (connectThread != null) {
            connectThread.interrupt();
            try {
                // The wait is bounded; after the timeout close goes on and disconnects
                // whatever client is published.
                connectThread.join(CLOSE_WAIT_TIME_MILLISECS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // disconnect takes fCloseLock itself, after the connect thread has had its chance to publish.
        disconnect();
    }

    private void connect() {
      synchronized(fCloseLock) {
          // Nothing to do when a connected client already exists or the provider has been closed.
          if ((fClient != null && fClient.isConnected()) || fIsClosed) {
              return;
          }
          fConnectThread = Thread.currentThread();
      }
      fLogger.info("Connecting AMB client to instance...");
      Instance instance = Instances.get().getPrimaryInstance();
      AMBClient client = instance.getAMBClient();
      String channelName = ECCMessage.getAMBChannel(instance.getSysID());
      // Subscribing happens outside the monitor, so close can run meanwhile; the check below
      // catches that case.
      client.subscribe(channelName, new ECCSubscribeChannelListener(client));
      boolean shouldClose;
      synchronized(fCloseLock) {
          fClient = client;
          // If close ran during the subscribe, the new client is published only so that disconnect
          // can take it and shut it down.
          shouldClose = fIsClosed;
          fConnectThread = null;
      }
      if (shouldClose) {
          disconnect();
          return;
      }

      if (client.isConnected()) {
          fLogger.info("Subscribed to AMB channel: %s", channelName);
      } else {
          fLogger.warn("Unable to subscribe to AMB channel: %s", channelName);
          // Leaves fClient null, so a later reconnect or configuration change can try again.
          disconnect();
      }
  }

    private void disconnect() {
        AMBClient client = null;
        // fClient is swapped to null under the monitor, so when two disconnects race, only one
        // gets the client and disconnects it.
        synchronized(fCloseLock) {
            client = fClient;
            fClient = null;
        }
        if (client != null) {
            client.disconnect();
        }
    }

    private boolean executeInLock(Procedure procedure) {
        if (fConnectLock.tryLock()) {
            try {
                procedure.execute();
            } finally {
                fConnectLock.unlock();
            }
            return true;
        } else {
            fLogger.warn("Another AMB client connect is in progress, ignoring...");
            return false;
        }
    }

    public boolean isDisabled() {
        // Defaults to false when the property is not set.
        return Config.get().getBooleanProperty(MIDConfigParameter.MID_DISABLE_AMB_CLIENT, false);
    }

    private class ConfigListener implements Config.ConfigEventListener {

        @Override
        public void onConfigShutdown() {}

        @Override
        public void onConfigRestart(Config newConfig) {}

        @Override
        public void onConfigChange(List<String> modifiedParameters) {
            if (modifiedParameters == null) {
                return;
            }

            if (modifiedParameters.contains(MIDConfigParameter.MID_DISABLE_AMB_CLIENT.toString())) {
                // Reads the current value and connects or disconnects on the listener's thread;
                // connect goes through executeInLock.
                if (isDisabled()) {
                    fLogger.info("Disconnecting AMB Client due to configuration change");
                    disconnect();
                } else {
                    fLogger.info("Reconnecting AMB Client due to configuration change");
                    executeInLock(AMBClientProvider.this::connect);
                }
            }
        }

    }

}
