/*
 * Per-thread state of the work being done: the sys_domain of the current message and the
 * credential debug info collected while running it. A MIDWorkerThread carries its own context
 * (reset after every task); other threads get one through a ThreadLocal. The static methods act on
 * the current thread's context.
 */
package com.draritra.core_automation_common.util;

import org.json.JSONObject;

public class ExecutionContext {
	private static final ThreadLocal<ExecutionContext> fLocal = new ThreadLocal<ExecutionContext>() {
		@Override
		protected ExecutionContext initialValue() {
			return new ExecutionContext();
		}
	};

	private String fSysDomain;
	private JSONObject fDebugInfo;

	/** @return the debug info gathered so far, as {source: [info, ...]}, or null when none */
	public synchronized JSONObject getDebugInfo() {
		return fDebugInfo;
	}

	synchronized void reset() {
		fSysDomain = null;
		fDebugInfo = null;
	}

	private static ExecutionContext current() {
		Thread t = Thread.currentThread();
		return t instanceof MIDWorkerThread ? ((MIDWorkerThread) t).getExecutionContext() : fLocal.get();
	}

	public static String getCurrentSysDomain() {
		return current().fSysDomain;
	}

	public static void setCurrentSysDomain(String sysDomain) {
		current().fSysDomain = sysDomain;
	}

	public static void clearCurrentSysDomain() {
		current().fSysDomain = null;
	}

	public static JSONObject getCurrentDebugInfo() {
		return current().getDebugInfo();
	}

	/** Adds one piece of debug info under the source (target) it was collected for. */
	public static void appendCurrentDebugInfo(String source, Object info) {
		ExecutionContext c = current();
		synchronized (c) {
			if (c.fDebugInfo == null)
				c.fDebugInfo = new JSONObject();
			c.fDebugInfo.append(String.valueOf(source), info);
		}
	}

	public static void clearCurrentDebugInfo() {
		ExecutionContext c = current();
		synchronized (c) {
			c.fDebugInfo = null;
		}
	}
}
