/*
 * Hands out Loggers by class. Lines go to stderr (the service wrapper keeps them in its log) as
 * "time [thread] LEVEL name: message". The level of each logger is asked of the config provider,
 * when one is set, and asked again when it is more than a few seconds old or the provider changed.
 */
package com.draritra.core_automation_common.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.IllegalFormatException;

public final class LoggerFactory {
	private static final String[] LEVELS = { "debug", "info", "warn", "error", "off" };
	private static final int DEBUG = 0, INFO = 1, WARN = 2, ERROR = 3;
	private static final long LEVEL_REFRESH_MS = 5000;
	private static volatile ILoggerConfigProvider fProvider;
	private static volatile int fGeneration;

	private LoggerFactory() {
	}

	public static synchronized void setLoggerConfigProvider(ILoggerConfigProvider provider) {
		fProvider = provider;
		fGeneration++;
	}

	public static Logger getLogger(Class<?> c) {
		return new SimpleLogger(c.getName());
	}

	/** Level index the provider gives the logger; trace/all count as debug, unknown names as info. */
	private static int levelOf(ILoggerConfigProvider p, String loggerName) {
		String name;
		try {
			name = p == null ? null : p.getLogLevel(loggerName);
		} catch (RuntimeException e) {
			name = null; // e.g. the configuration is being shut down
		}
		if (name == null)
			return INFO;
		name = name.trim().toLowerCase();
		if (name.equals("trace") || name.equals("all"))
			return DEBUG;
		if (name.startsWith("warn"))
			return WARN;
		if (name.equals("severe") || name.equals("fatal"))
			return ERROR;
		int i = Arrays.asList(LEVELS).indexOf(name);
		return i < 0 ? INFO : i;
	}

	private static final class SimpleLogger implements Logger {
		private final String fName;
		private final String fShortName;
		private volatile int fMinLevel = INFO;
		private volatile long fCheckedAt;
		private volatile int fCheckedGeneration = -1;

		SimpleLogger(String name) {
			fName = name;
			fShortName = name.substring(name.lastIndexOf('.') + 1);
		}

		private boolean enabled(int level) {
			long now = System.currentTimeMillis();
			if (fCheckedGeneration != fGeneration || now - fCheckedAt > LEVEL_REFRESH_MS) {
				fCheckedGeneration = fGeneration;
				fCheckedAt = now;
				fMinLevel = levelOf(fProvider, fName);
			}
			return level >= fMinLevel;
		}

		private void log(int level, String message, Object[] args) {
			if (!enabled(level))
				return;
			Throwable t = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
					? (Throwable) args[args.length - 1] : null;
			String text = String.valueOf(message);
			if (args != null && args.length > 0) {
				try {
					text = String.format(text.replace("{}", "%s"), args);
				} catch (IllegalFormatException e) {
					text = text + " " + Arrays.toString(args);
				}
			}
			write(level, text, t);
		}

		private void write(int level, String text, Throwable t) {
			String time = new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(new Date());
			PrintStream out = System.err;
			synchronized (out) {
				out.println(time + " [" + Thread.currentThread().getName() + "] "
						+ LEVELS[level].toUpperCase() + " " + fShortName + ": " + text);
				if (t != null)
					t.printStackTrace(out);
			}
		}

		public boolean isDebugEnabled() {
			return enabled(DEBUG);
		}

		public void debug(String message, Object... args) {
			log(DEBUG, message, args);
		}

		public void info(String message, Object... args) {
			log(INFO, message, args);
		}

		public void warn(String message, Object... args) {
			log(WARN, message, args);
		}

		public void warn(Throwable t) {
			if (enabled(WARN))
				write(WARN, String.valueOf(t), t);
		}

		public void error(String message, Object... args) {
			log(ERROR, message, args);
		}

		public void error(Throwable t) {
			if (enabled(ERROR))
				write(ERROR, String.valueOf(t), t);
		}
	}
}
