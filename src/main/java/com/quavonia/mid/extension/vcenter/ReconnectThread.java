/*
 * Keeps trying to restart the extension until one start succeeds or stop is called. run records
 * the current thread under the extension's monitor. After each failed start it sleeps 30 s, then
 * checks whether stop has cleared that reference. stop clears the reference and interrupts the
 * thread, cutting the sleep short.
 */
package com.quavonia.mid.extension.vcenter;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class ReconnectThread implements Runnable
{
    private static final Logger                       fLogger         = LoggerFactory
                                                                              .getLogger(ReconnectThread.class);

    /**
     * Pause between attempts in milliseconds (30000 ms is 30 s).
     */
    private static final int                          RETRY_INTERVAL  = 30000;

    private com.quavonia.mid.extension.vcenter.VCenterExtension fExtension;
    /**
     * Read and written under the extension's monitor; not null while a reconnect loop is active.
     */
    private volatile Thread                           fReconnectThread = null;
    /**
     * Read and written under the extension's monitor; set when stop is called before run has
     * recorded its thread.
     */
    private boolean                                   fStopRequested   = false;

    public ReconnectThread(com.quavonia.mid.extension.vcenter.VCenterExtension extension)
    {
        if (extension == null)
        {
            throw new IllegalArgumentException("The Extension reference must not be null");
        }

        fExtension = extension;
    }

    public void stop()
    {
        synchronized (fExtension)
        {
            if (fReconnectThread != null)
            {
                Thread thread = fReconnectThread;

                // Cleared before the interrupt, so the woken thread reads null and ends its loop.
                fReconnectThread = null;  // Let the thread stop itself
                thread.interrupt();
            }
            else
            {
                fStopRequested = true;
            }
        }
    }

    public void run()
    {
        boolean running;

        synchronized (fExtension)
        {
            running = !fStopRequested;
            fStopRequested = false;
            fReconnectThread = running ? Thread.currentThread() : null;
        }

        while (running)
        {
            //
            // First time through, attempt to connect immediately.
            // Subsequent times, sleep before attemting to connect.
            //
            try
            {
                fLogger.warn("Trying to reconnect to the vCenter server...");
                // The first attempt happens at once; a success breaks out without checking the
                // running state.
                fExtension.start();
                fLogger.warn("Success reconnecting to the vCenter server");
                break;
            }
            catch (Exception ex)
            {
                try
                {
                    // An interrupt from stop ends the sleep here and falls through to the running
                    // check.
                    Thread.sleep(RETRY_INTERVAL);
                }
                catch (Exception ie)
                {
                    // ignore
                }

                synchronized (fExtension)
                {
                    running = fReconnectThread != null;
                }
            }
        }

        fLogger.warn("vCenter reconnect thread exiting");
    }
}
