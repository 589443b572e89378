/*
 * Gives the logging layer the level of each logger from the MID Server config: a
 * "mid.log.level.<logger name>" (or "mid.log.level.<package>") property wins, else "mid.log.level",
 * else debug when debug logging is on, else the default (info).
 */
package com.quavonia.mid;

import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.ILoggerConfigProvider;

public class MIDLoggerConfigProvider implements ILoggerConfigProvider {

	private static final String LEVEL_PREFIX = "mid.log.level";
	private final Config fConfig;

	public MIDLoggerConfigProvider(Config config) {
		fConfig = config;
	}

	public String getLogLevel(String loggerName) {
		for (String name = loggerName; name != null && !name.isEmpty();
				name = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : null) {
			String level = fConfig.getProperty(LEVEL_PREFIX + "." + name);
			if (level != null && !level.trim().isEmpty())
				return level;
		}
		String level = fConfig.getProperty(LEVEL_PREFIX);
		if (level != null && !level.trim().isEmpty())
			return level;
		return fConfig.getBooleanProperty(MIDConfigParameter.DEBUG_LOGGING, false) ? "debug" : null;
	}
}
