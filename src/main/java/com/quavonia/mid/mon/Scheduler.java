/*
 * Runs two monitoring loops on daemon threads: one pushes client timestamps to the server and one
 * reports queued on-demand results. start and stop are synchronized and guarded by the run flag,
 * so a repeated call does nothing. stop waits for both threads to end and then clears the result
 * queues, discarding unsent results.
 */
package com.quavonia.mid.mon;

import com.quavonia.mid.mon.util.MonitoringLogger;
import com.quavonia.mid.services.Config;
import com.draritra.core_automation_common.logging.Logger;

import java.util.concurrent.TimeUnit;

public class Scheduler {
    private static Logger LOG = MonitoringLogger.getLogger(MonitoringEPManager.class);
    private Thread tSync, onDemandResultReporter;
    private boolean run = false;
    private static Scheduler instance = new Scheduler();

    public static Scheduler getInstance() {
        return instance;
    }

    private Scheduler() {
    }

    void startThreads() {
        tSync = schedule("mon-sync-with-instance", new SyncWithServerTask(),
                Config.get().getIntProperty("sn_agent.sync.interval.sec", 60));
        onDemandResultReporter = schedule("agent-now-report-results", new ReportOnDemandTask(),
                Config.get().getIntProperty("sn_agent.report.interactive.result.interval.sec", 1));
    }

    Thread schedule(String name, Runnable task, int intervalSec) {
        // The wait starts after the task finishes, so each period is the task's running time plus
        // the interval. For the reporter that is about 1 second plus its work. An exception from
        // the task skips the sleep, and the loop runs again at once. An interrupt ends the sleep,
        // and the loop exits once run is false.
        Thread thread = new Thread(() -> {
            while (run) {
                try {
                    task.run();
                    Thread.sleep(TimeUnit.SECONDS.toMillis(intervalSec));
                } catch (InterruptedException ie) {
                    LOG.error("%s thread interrupted. run = %s", name, run);
                } catch (Exception e) {
                    LOG.error("Caught exception running " + name + " thread", e);
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public synchronized void stop() {
        if (run) {
            LOG.warn("Shutting down the monitoring scheduler");
            // run is cleared before the interrupts so that the woken threads see it as false and
            // leave their loops.
            run = false;
            tSync.interrupt();
            onDemandResultReporter.interrupt();
            try {
                tSync.join();
                onDemandResultReporter.join();
            } catch (Exception e) {
                LOG.error("Caught exception in waiting for thread to die", e);
            }
            ResultQueueRegistry.getInstance().clear();
            LOG.warn("Scheduler shut down");
        }
    }

    public synchronized void start() {
        if (!run) {
            run = true;
            startThreads();
        }
    }
}
