/*
 * A ThreadPoolExecutor that names each worker thread after its task and tells listeners when tasks
 * start and finish. Listeners sit in two maps keyed by a Long id. Tasks sent through a view from
 * getExecutor are wrapped with that view's id, so beforeExecute and afterExecute reach that id's
 * listeners plus any registered under LISTEN_TO_ALL. Each map is guarded by its own monitor, and
 * listeners are copied out before being called. Pool termination clears both maps.
 */
package com.quavonia.mid.util;

import com.google.common.collect.Maps;
import com.quavonia.mid.queue_worker.AWorker;
import com.draritra.automation_common.mid.extension.api.ICompletionNotifier;
import com.draritra.automation_common.mid.extension.api.IExtensionExecutor;
import com.draritra.automation_common.mid.extension.api.ISubmissionNotifier;
import com.draritra.core_automation_common.util.MIDWorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SafeThreadPoolExecutor extends ThreadPoolExecutor {
	private static final String DEFAULT_OWNER = "Generic STPE";

	/**
	 * Ids from getExecutor start at 1, so this key 0 never clashes with a view's id; map lookups
	 * compare Long values by equality.
	 */
	public static final Long LISTEN_TO_ALL = new Long(0);

	private final String fOwnerName;

	// Keep threads alive in the pool for 90 seconds when not in use
	private static final int KEEP_ALIVE_SECONDS = 90;

	/**
	 * Each id maps to a list with no duplicates, kept in registration order; an id's entry is
	 * dropped once its list empties.
	 */
	private final Map < Long, List < ISubmissionNotifier > > fSubmissionListenerMap = Maps.newHashMap();
	private final Map < Long, List < ICompletionNotifier > > fCompletionListenerMap = Maps.newHashMap();

	private final AtomicLong fExecutorId = new AtomicLong(0);

	/**
	 * Threads beyond minThreads are created only when the queue of maxQueue slots is full. Once
	 * both are exhausted, the default policy rejects the task with RejectedExecutionException.
	 * maxQueue must be positive for ArrayBlockingQueue. Core threads also expire after 90 idle
	 * seconds. A null or empty owner becomes the default, but a blank owner is not empty and
	 * yields the prefix ": ".
	 */
	public SafeThreadPoolExecutor (int minThreads, int maxThreads, int maxQueue, String owner) {
		super(minThreads, maxThreads, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(maxQueue));
		allowCoreThreadTimeOut(true);
		if (owner == null || owner.isEmpty()) {
			owner = DEFAULT_OWNER;
		}
		// Example: owner " Poller " gives thread names starting "Poller: ", while the group name
		// keeps the spaces: " Poller  Thread Group".
		fOwnerName = owner.trim() + ": ";
		setThreadFactory(new WorkerThreadFactory(owner + " Thread Group"));
	}

	/**
	 * Add a completion notifier which will be notified when a {@link Runnable} submitted with the
	 * given id completes. Notifiers registered with {@link #LISTEN_TO_ALL} are notified for every
	 * wrapped {@link Runnable}.
	 *
	 * @param notifier the notifier to see completion results
	 * @param hashValue the id to listen to
	 */
	public void addCompletionNotifier(ICompletionNotifier  notifier, Long hashValue) {
		if (notifier == null)
			throw new IllegalArgumentException("The notifier argument must not be null.");
		if (hashValue == null)
			throw new IllegalArgumentException("The id argument must not be null.");

		synchronized(fCompletionListenerMap) {
			List <ICompletionNotifier > notifiers = fCompletionListenerMap.get(hashValue);
			if (notifiers == null) {
				notifiers = new ArrayList <ICompletionNotifier >();
				fCompletionListenerMap.put(hashValue, notifiers);
			}
			// Adding the same notifier again under one id has no effect, since contains uses
			// equals.
			if (!notifiers.contains(notifier))
				notifiers.add(notifier);
		}
	}

	/**
	 * Remove a notifier from receiving notification when a {@link Runnable} completes.
	 * @param notifier the notifier for which to no longer receive completion results
	 * @param hashValue the id to no longer listen to
	 */
	public void removeCompletionNotifier(ICompletionNotifier  notifier, Long hashValue) {
		if (notifier == null)
			throw new IllegalArgumentException("The notifier argument must not be null.");
		if (hashValue == null)
			throw new IllegalArgumentException("The hash value argument must not be null.");

		synchronized(fCompletionListenerMap) {
			List <ICompletionNotifier  > notifiers = fCompletionListenerMap.get(hashValue);
			if (notifiers == null)
				return;

			// Removing a notifier that is not registered changes nothing. An emptied list is
			// dropped so the map keeps no ids that nobody listens to.
			notifiers.remove(notifier);
			if (notifiers.size() == 0)
				fCompletionListenerMap.remove(hashValue);
		}
	}

	/**
	 * Add a submission notifier which will receive a {@link Runnable} submitted with the given id
	 * before it is executed. Notifiers registered with {@link #LISTEN_TO_ALL} are notified for every
	 * wrapped {@link Runnable}.
	 *
	 * @param notifier the notifier to see submissions
	 * @param hashValue the id to listen to
	 */
	public void addSubmissionNotifier(ISubmissionNotifier  notifier, Long hashValue) {
		if (notifier == null)
			throw new IllegalArgumentException("The notifier argument must not be null.");
		if (hashValue == null)
			throw new IllegalArgumentException("The hash value argument must not be null.");

		synchronized(fSubmissionListenerMap) {
			List <ISubmissionNotifier > notifiers = fSubmissionListenerMap.get(hashValue);
			if (notifiers == null) {
				notifiers = new ArrayList <ISubmissionNotifier >();
				fSubmissionListenerMap.put(hashValue, notifiers);
			}
			if (!notifiers.contains(notifier))
				notifiers.add(notifier);
		}
	}

	/**
	 * Remove a notifier from receiving notification when a {@link Runnable} is submitted.
	 * @param notifier the notifier for which to no longer receive submissions
	 * @param hashValue the id to no longer listen to
	 */
	public void removeSubmissionNotifier(ISubmissionNotifier  notifier, Long hashValue) {
		if (notifier == null)
			throw new IllegalArgumentException("The notifier argument must not be null.");
		if (hashValue == null)
			throw new IllegalArgumentException("The hash value argument must not be null.");

		synchronized(fSubmissionListenerMap) {
			List <ISubmissionNotifier  > notifiers = fSubmissionListenerMap.get(hashValue);
			if (notifiers == null)
				return;

			notifiers.remove(notifier);
			if (notifiers.size() == 0)
				fSubmissionListenerMap.remove(hashValue);
		}
	}


	@Override
	public void beforeExecute(final Thread thread, Runnable runnable) {
		super.beforeExecute(thread, runnable);
		if (runnable instanceof AWorker) {
			// This wrapper is local. The pool still passes the original runnable to afterExecute,
			// so completion notifiers run only for tasks that were already wrapped when submitted.
			runnable = new WrappedRunnable(runnable, null);
		}
		if (runnable instanceof WrappedRunnable) {
			WrappedRunnable task = (WrappedRunnable) runnable;
			// The name is the owner prefix plus the inner task's class name, not
			// WrappedRunnable's.
			thread.setName(fOwnerName + task.getWrappedRunnable().getClass().getName());
			handleBeforeExecute(task);
		} else {
			thread.setName(fOwnerName + runnable.getClass().getName());
		}
	}

	@Override
	public void afterExecute(final Runnable runnable, final Throwable throwable) {
		super.afterExecute(runnable, throwable);
		if (runnable instanceof WrappedRunnable) {
			handleAfterExecute((WrappedRunnable)runnable, throwable);
		}
		final Thread thread = Thread.currentThread();
		// Runs the worker thread's own post-task hook for every task, wrapped or not, after the
		// notifiers.
		if (thread instanceof MIDWorkerThread) {
			MIDWorkerThread workthread = (MIDWorkerThread)thread;
			workthread.afterExecute();
		}
	}

	private void handleAfterExecute (final WrappedRunnable wrapped, final Throwable throwable) {
		// Create a copy of the notifiers list in case the notifications execute
		// additional queues that attempt to alter the notifiers list.

		List <ICompletionNotifier  > notifierList = new ArrayList<ICompletionNotifier >();
		synchronized(fCompletionListenerMap) {
			List <ICompletionNotifier > notifiers = fCompletionListenerMap.get(wrapped.getId());
			if(notifiers != null && !notifiers.isEmpty())
				notifierList.addAll(notifiers);
			List <ICompletionNotifier > listenAllNotifiers = fCompletionListenerMap.get(LISTEN_TO_ALL);
			if(listenAllNotifiers != null  && !listenAllNotifiers.isEmpty()) {
				notifierList.addAll(listenAllNotifiers);
			}
		}

		// Id-specific notifiers run before LISTEN_TO_ALL ones, so one registered under both is
		// called twice. The throwable is whatever the pool reports for the task, and is null on
		// normal completion.
		for (ICompletionNotifier  notifier: notifierList) {
			notifier.completionHandler(wrapped.getWrappedRunnable(), throwable);
		}

		return;
	}

	private void handleBeforeExecute(WrappedRunnable wrapped) {
		// Create a copy of the notifiers list in case the notifications executing
		// additional queues that attempt to alter the notifiers list.
		List <ISubmissionNotifier  > notifierList = new ArrayList<ISubmissionNotifier >();

		synchronized(fSubmissionListenerMap) {
			List <ISubmissionNotifier > notifiers = fSubmissionListenerMap.get(wrapped.getId());
			if(notifiers != null && !notifiers.isEmpty())
				notifierList.addAll(notifiers);
			List <ISubmissionNotifier > listenAllNotifiers = fSubmissionListenerMap.get(LISTEN_TO_ALL);
			if(listenAllNotifiers != null  && !listenAllNotifiers.isEmpty()) {
				notifierList.addAll(listenAllNotifiers);
			}
		}

		// These run on the worker thread right before the task itself, in the same order as the
		// completion notifiers.
		for (ISubmissionNotifier  notifier: notifierList) {
			notifier.submissionHandler(wrapped.getWrappedRunnable());
		}

		return;
	}

	@Override
	public void terminated() {
		// Drops every notifier reference once no task can run any more.
		super.terminated();
		synchronized(fCompletionListenerMap) {
			fCompletionListenerMap.clear();
		}
		synchronized(fSubmissionListenerMap) {
			fSubmissionListenerMap.clear();
		}
	}


	/**
	 * Private class that clients can use to acquire a interface to {@link ThreadPoolExecutor}
	 * whose notifiers are registered under its own id, so they are notified of the
	 * {@link Runnable} items submitted from said interface.
	 */
	private class LimitedExecutor implements IExtensionExecutor{
		private final Long fId;

		public LimitedExecutor(Long id) {
			fId = id;
		}

		@Override
		public void execute(Runnable runnable) {
			// Wrapping with this view's id is what lets beforeExecute and afterExecute route the
			// task to this view's notifiers.
			WrappedRunnable wrapped = new WrappedRunnable(runnable, fId);
			SafeThreadPoolExecutor.this.execute(wrapped);
		}

		@Override
		public void addCompletionNotifier(ICompletionNotifier  notifier) {
			SafeThreadPoolExecutor.this.addCompletionNotifier(notifier, fId);
		}

		@Override
		public void removeCompletionNotifier(ICompletionNotifier  notifier) {
			SafeThreadPoolExecutor.this.removeCompletionNotifier(notifier, fId);
		}

		@Override
		public void addSubmissionNotifier(ISubmissionNotifier  notifier) {
			SafeThreadPoolExecutor.this.addSubmissionNotifier(notifier, fId);
		}

		@Override
		public void removeSubmissionNotifier(ISubmissionNotifier  notifier) {
			SafeThreadPoolExecutor.this.removeSubmissionNotifier(notifier, fId);
		}
	}

	/**
	 * Creates a {@link IExtensionExecutor} that listens only to calls from this particular
	 * executor instance.
	 * @return a {@link IExtensionExecutor} that listens only to calls from this particular
	 * executor instance.
	 */
	public IExtensionExecutor getExecutor(){
		// Each call returns a new view with the next id (1, 2, 3 and so on), so two views share
		// notifiers only through LISTEN_TO_ALL.
		return new LimitedExecutor(new Long(fExecutorId.incrementAndGet()));
	}

}
