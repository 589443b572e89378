/*
 * Tells LoggerFactory which level each logger runs at; the agent passes one built on its config.
 */
package com.draritra.core_automation_common.logging;

public interface ILoggerConfigProvider {
	/**
	 * @return the level name ("debug", "info", "warn", "error" or "off") for the logger of that
	 *         name, or null to use the default level (info)
	 */
	String getLogLevel(String loggerName);
}
