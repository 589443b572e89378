/*
 * A worker thread that carries its own ExecutionContext; pools call afterExecute() after each task
 * so the next task starts with a clean context.
 */
package com.draritra.core_automation_common.util;

public class MIDWorkerThread extends Thread {
	private final ExecutionContext fContext = new ExecutionContext();

	public MIDWorkerThread(Runnable task) {
		super(task);
	}

	public ExecutionContext getExecutionContext() {
		return fContext;
	}

	public void afterExecute() {
		fContext.reset();
	}
}
