/*
 * All restart and stop paths serialize on one static lock, fShutdownBlock. After asking the
 * wrapper to restart or stop, the calling thread keeps that lock and sleeps for four minutes while
 * the process is taken down. Whether a wrapper is present is decided from the wrapper.version
 * system property; without it, restart and stop go straight to the MID server object.
 * restartService hands the work to a new thread so its caller is not blocked. The remaining
 * methods delegate to WrapperManager for process ids, properties and thread dumps.
 */
package com.quavonia.mid;

import com.glide.util.CommandRunner;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.FileSystem;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import org.apache.commons.lang.SystemUtils;
import org.tanukisoftware.wrapper.WrapperManager;

/** Restarts and stops the MID server, through the Java Service Wrapper when it is present. */
public final class MIDServiceWrapper {

    /** Waiting for the service to shutdown */
    private static final long SHUTDOWN_SLEEP = 240000;

    /** The wrapper property that contains the name of the service */
    private final static String SERVICE_NAME_PROPERTY = "wrapper.name";
    
    /**
     * Mutex for deal with the ServiceWrapper failing to do a blocked shutdown.
     */
    private static final Object fShutdownBlock = new Object();

    private static final Logger fLogger = LoggerFactory.getLogger(MIDServiceWrapper.class);

    /**
     * Exposes the shutdown lock so other code can synchronize with restart and stop; while those
     * methods sleep holding it, anyone locking it waits.
     */
    public static Object getSafety() {
        return fShutdownBlock;
    }

    /**
     * This method is here such that we can run MID server not as a service. Its not easy to run a Runnable from here when
     * there is a wrapper (the wrapper hooks its own shutdown), and there is no point to locking the object if we dont have
     * the wrapper. Returns a true if we are running as a service.
     */
    public static boolean haveWrapper() {
        // Any non-empty wrapper.version property counts as running under the wrapper.
        return StringUtil.notNil(System.getProperty("wrapper.version"));
    }

    public static void restart() {
        // The lock is held through the whole sleep, so a concurrent stop or restart waits until
        // this thread wakes; an interrupt ends the sleep early and releases the lock.
        synchronized (fShutdownBlock) {
           if (!haveWrapper()) {
               // Without the wrapper the MID server restarts itself in this process.
               MIDServer.get().restart();
           } else {
               // restartAndReturn returns at once, and the sleep that follows parks this thread
               // while the wrapper restarts the process.
               WrapperManager.restartAndReturn();
               try {
                   // This is a problem because restart will be called outside of this object. So the thread should just
                   // sleep. The OS should reap the thread.
                   //
                   Thread.sleep(SHUTDOWN_SLEEP);
               } catch (InterruptedException e) {
               }
           }
        }

    }

    /**
     * Try to restart the service via the sh restart-service.sh script. Start a thread and call the script so it can acquire the lock to
     * the MIDServiceWrapper class. {@link MIDServiceWrapper#restart()}
     */
    public static void restartService() {
        // Returns immediately. The caller, such as the 401 handling in MIDServerInfoRemote,
        // continues while the new thread performs the restart.
        new Thread(new RestartService()).start();
    }

    public static void stop() {
        // In the non-wrapper case the thread still sleeps the full four minutes after shutdown
        // returns, holding the lock.
        synchronized (fShutdownBlock) {
            if (haveWrapper()) {
                /* Issue a stopAndReturn here such that the shutdown can complete
                 * while this thread waits below.
                 */
                WrapperManager.stopAndReturn(0);
            } else {
                // Just for completeness and for non-wrapper running runs
                MIDServer.get().shutdown();
            }

            try {
                // This is a problem because stop will be called outside of this object. So the thread should just
                // sleep. The OS should reap the thread.
                //
                Thread.sleep(SHUTDOWN_SLEEP);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * These delegate to WrapperManager without checking haveWrapper first.
     */
    public static void threadDump() {
        WrapperManager.requestThreadDump();
    }

    public static int getMIDServerPID() {
        return WrapperManager.getJavaPID();
    }

    public static int getWrapperPID() {
        return WrapperManager.getWrapperPID();
    }

    public static String getServiceWrapperName() {
        return WrapperManager.getProperties().getProperty(SERVICE_NAME_PROPERTY);
    }

    private static class RestartService implements Runnable {

        @Override
        public void run() {
            // Attempt to restart the wrapper. We need to do this on a thread due to the wrapper hooking the shutdown
            // and the shutdown trying to lock this class. So start a thread-of-execution and call the
            // script and wait for it to come back.
            //
            if (!haveWrapper()) {
                // Without the wrapper this becomes an in-process restart, and restart takes the
                // lock itself.
                MIDServiceWrapper.restart();
            } else {
                String cmdline;
                if (SystemUtils.IS_OS_UNIX) {
                    // Output is discarded and the trailing & runs the script in the background, so
                    // the shell returns at once; other platforms use the batch file.
                    cmdline = "sh ./bin/restart-service.sh 1>/dev/null 2>/dev/null &";
                } else {
                    cmdline = "./bin/mid.bat restart";
                }

                // Runs in the MID home directory so the relative ./bin paths resolve.
                CommandRunner cmd = new CommandRunner(FileSystem.get().getHomeDir(), cmdline);
                // The lock covers only running the command and the sleep. A failed command is
                // logged, but the thread still sleeps while holding the lock.
                synchronized (MIDServiceWrapper.fShutdownBlock) {
                    try {
                        CommandRunner.Result result = cmd.run();
                        if (!result.succeeded()) {
                            fLogger.error(result.getError());
                        }
                        // This is a problem because restart will be called outside of this object. So the thread should just
                        // sleep. The OS should reap the thread.
                        //
                        Thread.sleep(SHUTDOWN_SLEEP);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }
}
