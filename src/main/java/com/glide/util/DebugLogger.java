/*
 * Debug logging for one area that can be turned on by its DebugLogProperty (a MID config
 * property, "true" to enable) without raising the whole logger to debug. logDuration also gives
 * the milliseconds since the previous message of this logger.
 */
package com.glide.util;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.quavonia.mid.services.Config;

public class DebugLogger {
	private static final Logger fLogger = LoggerFactory.getLogger(DebugLogger.class);

	private final DebugLogProperty fProperty;
	private final String fName;
	private long fLast = System.currentTimeMillis();

	private DebugLogger(DebugLogProperty property, String name) {
		fProperty = property;
		fName = name;
	}

	public static DebugLogger getLogger(DebugLogProperty property, String name) {
		return new DebugLogger(property, name);
	}

	private boolean enabled() {
		return Config.get().getBooleanProperty(fProperty.getName(), false);
	}

	public void debug(String message) {
		fLast = System.currentTimeMillis();
		if (enabled())
			fLogger.info("%s: %s", fName, message);
		else
			fLogger.debug("%s: %s", fName, message);
	}

	public void logDuration(String message) {
		long now = System.currentTimeMillis();
		String text = message + " (" + (now - fLast) + " ms)";
		fLast = now;
		if (enabled())
			fLogger.info("%s: %s", fName, text);
		else
			fLogger.debug("%s: %s", fName, text);
	}
}
