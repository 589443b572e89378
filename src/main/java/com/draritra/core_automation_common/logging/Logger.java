/*
 * The logger the agent code writes through. Messages take printf-style (%s, %d) or {} placeholders
 * filled from the arguments; a Throwable given as the last argument is printed with its stack.
 */
package com.draritra.core_automation_common.logging;

public interface Logger {
	boolean isDebugEnabled();
	void debug(String message, Object... args);
	void info(String message, Object... args);
	void warn(String message, Object... args);
	void warn(Throwable t);
	void error(String message, Object... args);
	void error(Throwable t);
}
