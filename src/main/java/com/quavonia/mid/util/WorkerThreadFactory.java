/*
 * Makes the daemon worker threads of a pool as MIDWorkerThreads (so pools can run their
 * afterExecute hook), named "<group name>-<n>" until the pool renames them per task.
 */
package com.quavonia.mid.util;

import com.draritra.core_automation_common.util.MIDWorkerThread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkerThreadFactory implements ThreadFactory {

	private final String fGroupName;
	private final AtomicInteger fCount = new AtomicInteger();

	public WorkerThreadFactory(String groupName) {
		fGroupName = groupName;
	}

	public Thread newThread(Runnable r) {
		Thread t = new MIDWorkerThread(r);
		t.setName(fGroupName + "-" + fCount.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
