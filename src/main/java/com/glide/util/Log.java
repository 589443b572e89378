/*
 * Static logging for the agent's older code: plain messages at debug/info/warn/error, written
 * through the agent logger, and handed to any registered listeners (e.g. an ad hoc script that
 * collects the messages logged while it runs).
 */
package com.glide.util;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Log {
	private static final Logger fLogger = LoggerFactory.getLogger(Log.class);
	private static final List<ILogListener> fListeners = new CopyOnWriteArrayList<ILogListener>();

	private Log() {
	}

	public static void addListener(ILogListener listener) {
		fListeners.add(listener);
	}

	public static void removeListener(ILogListener listener) {
		fListeners.remove(listener);
	}

	public static void debug(String message) {
		fLogger.debug("%s", message);
		notify(message, null);
	}

	public static void info(String message) {
		fLogger.info("%s", message);
		notify(message, null);
	}

	public static void warn(String message) {
		warn(message, null);
	}

	public static void warn(String message, Throwable t) {
		fLogger.warn("%s", message, t);
		notify(message, t);
	}

	public static void error(String message) {
		error(message, null);
	}

	public static void error(Throwable t) {
		error(String.valueOf(t), t);
	}

	public static void error(String message, Throwable t) {
		fLogger.error("%s", message, t);
		notify(message, t);
	}

	private static void notify(String message, Throwable t) {
		String line = t == null ? message : message + ": " + t;
		for (ILogListener l : fListeners)
			l.logMessage(line);
	}
}
