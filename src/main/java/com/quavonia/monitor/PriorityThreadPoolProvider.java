/*
 * Creates and owns one fixed-size thread pool for each ECC priority (interactive, expedited,
 * standard), sized from Config, and hands them out by priority. Each pool rejects work when its
 * bounded queue is full or, for most workers, while the MID server is paused. pause parks queued
 * workers in a per-pool cache and resume resubmits them. close shuts every pool down and waits for
 * each to finish.
 */
package com.quavonia.monitor;

import com.glideapp.ecc.ECCPriority;
import com.google.inject.Inject;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.queue_worker.AWorker;
import com.quavonia.mid.queue_worker.SystemCommand;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.util.WorkerThreadFactory;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.MIDWorkerThread;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityThreadPoolProvider implements Closeable{
	private static final Logger fLogger = LoggerFactory.getLogger(PriorityThreadPoolProvider.class);
	/**
	 * This is the wait for each pool in close; all pools are already shut down by then, so the
	 * waits overlap.
	 */
	private static final int TERMINATION_TIMEOUT_SECONDS = 60;
	private final Map<ECCPriority, PriorityThreadPoolExecutor> fPriorityThreadpools;


	@Inject
	public PriorityThreadPoolProvider(Config config) {
		config.init();
		fPriorityThreadpools = new HashMap<>();

		// Standard threads
		int maxStandardThreads = Math.max(config.getIntProperty(MIDConfigParameter.MAX_THREADS, 25), 1);
		// Expedited threads
		int maxExpeditedThreads = Math.max(config.getIntProperty(MIDConfigParameter.MAX_EXPEDITED_THREADS, 20), 1);
		// Interactive threads
		int maxInteractiveThreads = Math.max(config.getIntProperty(MIDConfigParameter.MAX_INTERACTIVE_THREADS, 10), 1);

		// Standard poll time
		int standardPollTime = Math.max(config.getIntProperty(MIDConfigParameter.MID_STANDARD_POLL_TIME, IMIDConstants.DEFAULT_STANDARD_POLL_TIME_SEC), 1);
		// Interactive poll time
		int interactivePollTime = Math.max(config.getIntProperty(MIDConfigParameter.MID_INTERACTIVE_POLL_TIME, IMIDConstants.DEFAULT_INTERACTIVE_POLL_TIME_SEC), 1);
		// Default queue sizes scale with the number of threads and the poll time
		fPriorityThreadpools.put(ECCPriority.INTERACTIVE, new PriorityThreadPoolExecutor(maxInteractiveThreads, config.getIntProperty(MIDConfigParameter.MAX_INTERACTIVE_MESSAGES, maxInteractiveThreads * interactivePollTime * 4),  ECCPriority.INTERACTIVE));
		// The expedited queue size uses the standard poll time. With defaults, interactive gets 10
		// x 1 x 4 = 40 queue slots, expedited 20 x 5 x 4 = 400 and standard 25 x 5 x 4 = 500.
		// Thread counts and poll times are clamped to at least 1, but an explicit message limit is
		// used as is, and ArrayBlockingQueue throws IllegalArgumentException for a capacity below
		// 1.
		fPriorityThreadpools.put(ECCPriority.EXPEDITED, new PriorityThreadPoolExecutor(maxExpeditedThreads, config.getIntProperty(MIDConfigParameter.MAX_EXPEDITED_MESSAGES, maxExpeditedThreads * standardPollTime * 4),  ECCPriority.EXPEDITED));
		fPriorityThreadpools.put(ECCPriority.STANDARD, new PriorityThreadPoolExecutor(maxStandardThreads, config.getIntProperty(MIDConfigParameter.MAX_MESSAGES, maxStandardThreads * standardPollTime * 4),  ECCPriority.STANDARD));
	}
	
	public void pause() {
		for (PriorityThreadPoolExecutor executor : fPriorityThreadpools.values())
			executor.pause();
	}
	
	public void resume() {
		for (PriorityThreadPoolExecutor executor : fPriorityThreadpools.values())
			executor.resume();
	}
	
	/**
	 * Gets the ThreadPool that holds workers of the given ECCPriority
	 * 
	 * @param priority
	 * @return ThreadPoolExecutor that has a correctly configured thread factory
	 */
	public ThreadPoolExecutor getThreadPoolByPriority(ECCPriority priority) {
		// Only INTERACTIVE, EXPEDITED and STANDARD are mapped; any other priority returns null
		// here and makes getQueueSize and getActiveCount throw NullPointerException.
		return fPriorityThreadpools.get(priority);
	}
	
	/**
	 * Returns the current queue size of the given priority's thread pool.
	 * 
	 * @param priority
	 * @return int The number of entries in the queue
	 */
	public int getQueueSize(ECCPriority priority) {
		return fPriorityThreadpools.get(priority).getQueue().size();
	}

	/**
	 * Returns the current number of active threads of a given priority
	 * 
	 * @param priority
	 * @return int The number of active threads
	 */
	public int getActiveCount(ECCPriority priority) {
		return fPriorityThreadpools.get(priority).getActiveCount();
	}

	@Override
	public void close() throws IOException {
		// Every pool is told to shut down before any wait begins, so a slow pool does not delay
		// shutdown of the others.
		for (PriorityThreadPoolExecutor executor : fPriorityThreadpools.values()) {
			fLogger.info(String.format("Shutting down %s", executor.getName()));
			executor.shutdown();
		}

		for (PriorityThreadPoolExecutor executor : fPriorityThreadpools.values()) {
			try {
				if (executor.awaitTermination(TERMINATION_TIMEOUT_SECONDS, TimeUnit.SECONDS))
					fLogger.info(String.format("%s terminated", executor.getName()));
				else
					fLogger.warn(String.format("Failed to terminate %s in %d seconds", executor.getName(), TERMINATION_TIMEOUT_SECONDS));
			} catch (InterruptedException e) {
				fLogger.warn(String.format("Interrupted while trying to terminate %s", executor.getName()));
				// After an interrupt the remaining pools are not waited for, though they were
				// already shut down.
				break;
			}
		}
	}

	/**
	 * A {@link ThreadPoolExecutor} for one ECCPriority. While the MID server is paused it rejects
	 * workers, except those that should execute on pause, and holds queued workers until resumed.
	 */
	private class PriorityThreadPoolExecutor extends ThreadPoolExecutor {
		private static final int KEEP_ALIVE_SECONDS = 90;
		private final ECCPriority fPriority;
		private final String fName;
		/**
		 * Holds workers drained from the queue by pause until resume resubmits them; only pause
		 * and resume touch it.
		 */
		private final List<Runnable> fWorkerCache;
		
		
		private PriorityThreadPoolExecutor(int maximumPoolSize, int queueSize, ECCPriority priority) {
			// Core and maximum are equal, so the pool has a fixed size. New work starts a new
			// thread until the maximum is reached, then goes to the bounded queue, and AbortPolicy
			// throws RejectedExecutionException once the queue is full.
			super(maximumPoolSize, // core pool size
					maximumPoolSize, // maximum pool size
					KEEP_ALIVE_SECONDS,
					TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>(queueSize),
					new AbortPolicy());
			fPriority = ECCPriority.getPriority(priority);
			fName = "ThreadPool-" + fPriority.getDisplayName();
			fLogger.info(String.format("%s started with corePoolSize: %d, maxPoolSize: %d, maximumQueueSize: %d", fName, maximumPoolSize, maximumPoolSize, queueSize));
			// Threads come from PriorityThreadFactory, which sets their Java thread priority from
			// the ECC priority.
			setThreadFactory(new PriorityThreadFactory(priority));
			fWorkerCache = new ArrayList<>();
		}
		
		public String getName() {
			return fName;
		}
		
		@Override
		public void beforeExecute(Thread thread, Runnable runnable) {
			super.beforeExecute(thread, runnable);
			// Names the thread after the worker class while it runs, as "Worker-<display
			// name>:<class>", and afterExecute resets the name to Idle.
			thread.setName(String.format("Worker-%s:%s", fPriority.getDisplayName(), runnable.getClass().getSimpleName()));
		}
		
		@Override
		public void afterExecute(Runnable runnable, Throwable t) {
			super.afterExecute(runnable, t);

			// A throwable that escapes the worker is only logged here.
			if (t != null)
				fLogger.error(t);

			Thread currentThread = Thread.currentThread();

			currentThread.setName(String.format("Worker-%s:Idle", fPriority.getDisplayName()));
			
			// Gives a MIDWorkerThread its own afterExecute hook once per task.
			if (currentThread instanceof MIDWorkerThread)
				((MIDWorkerThread)currentThread).afterExecute();
		}
		
		@Override
		public void shutdown() {
			super.shutdown();
			// Queued workers that have not started are dropped, while running ones are left to
			// finish, which close waits for.
			getQueue().clear();
		}
		
		@Override
		public void execute(Runnable command) {
			// Runnables that are not AWorker skip the pause check, and a paused rejection uses the
			// same exception type as a full queue.
			if (command instanceof AWorker) {
				String topic = ((AWorker) command).getParameter("topic");
				String source = ((AWorker) command).getParameter("source");
				
				if (MIDServer.get().isPaused() && ! SystemCommand.shouldExecuteOnPause(topic, source))
					throw new RejectedExecutionException("MID server is paused");
			}
			super.execute(command);
		}
		
		private void pause() {
			// Moves every queued worker into the cache, then resubmits at once those that
			// SystemCommand allows to run while paused.
			getQueue().drainTo(fWorkerCache);
			Iterator<Runnable> iterator = fWorkerCache.iterator();
			while (iterator.hasNext()) {
				Runnable worker = iterator.next();
				if (worker instanceof AWorker) {
					String topic = ((AWorker) worker).getParameter("topic");
					String source = ((AWorker) worker).getParameter("source");
					if (SystemCommand.shouldExecuteOnPause(topic, source)) {
						iterator.remove();
						execute(worker);
					}
				}
			}
		}
		
		private void resume() {
			// Resubmits in the order cached; each goes through execute, so the pause check and the
			// queue limit apply again.
			Iterator<Runnable> iterator = fWorkerCache.iterator();
			while (iterator.hasNext()) {
				Runnable worker = iterator.next();
				try {
					execute(worker);
					iterator.remove();
				} catch (RejectedExecutionException e) {
					fLogger.warn(String.format("%s kept a worker cached on resume: %s", fName, e.getMessage()));
				}
			}
		}
	}

	/**
	 * Thread factory that sets the thread priority of each pool's workers from its ECCPriority
	 */
	private class PriorityThreadFactory extends WorkerThreadFactory {
		private int fThreadPriority;

		private PriorityThreadFactory(ECCPriority priority) {
			super(priority.getDisplayName() + " Thread Group");
			// INTERACTIVE gets 10 and EXPEDITED gets (5 + 10) / 2 = 7 by integer division before
			// rounding; STANDARD and any other priority get 5.
			switch(priority) {
				case INTERACTIVE:
					fThreadPriority = Thread.MAX_PRIORITY;
					break;
				case EXPEDITED:
					fThreadPriority = Math.round((float) ((Thread.NORM_PRIORITY + Thread.MAX_PRIORITY) / 2));
					break;
				default:
					fThreadPriority = Thread.NORM_PRIORITY;
			}
		}
		
		@Override
		public Thread newThread(Runnable r) {
			Thread t = super.newThread(r);
			t.setPriority(fThreadPriority);
			return t;
		}
	}

}
