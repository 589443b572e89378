/*
 * Runs every probe's timeout handler on one shared single-thread scheduler whose thread is named
 * ProbeReaper, delayed by the probe's timeout plus 20 seconds.
 */
package com.quavonia.mid.probe.util;

import com.quavonia.mid.probe.AProbe;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Schedules probe timeout handlers and periodically purges cancelled ones
 * from the ProbeReaper thread pool executor.
 */
public class ProbeReaper {

	/**
	 * Every 32nd scheduleTimeout call purges cancelled tasks from the scheduler's queue, so
	 * futures cancelled by finished probes do not stay queued until their delay runs out.
	 */
	private static final int SCHEDULE_PURGE_PERIOD = 32;
	private static final ProbeReaper fInstance = new ProbeReaper();

	private ScheduledThreadPoolExecutor fScheduler;
	private int fScheduleCount = 0;

	private ProbeReaper() {
		fScheduler = new ScheduledThreadPoolExecutor(1, new ExecutorThreadFactory());
	}

	private static class ExecutorThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "ProbeReaper");
		}
	}

	public static ScheduledFuture<?> scheduleTimeout(AProbe probe) {
		if (++fInstance.fScheduleCount % SCHEDULE_PURGE_PERIOD == 0) {
			fInstance.fScheduler.purge();
		}

		// Adding a padding here just to allow the handler to fire after the probe had already completed/canceled/timed-out, but just in case it had processed correctly
		Duration timeout = probe.getTimeout().plusSeconds(20L);
		return fInstance.fScheduler.schedule(probe.getTimeoutHandler(), timeout.toMillis(), TimeUnit.MILLISECONDS);
	}
}
