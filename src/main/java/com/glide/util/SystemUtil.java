/*
 * Facts about the running JVM and host: operating system family, thread count and heap use,
 * and writers that put the memory and thread figures into a status document.
 */
package com.glide.util;

import java.util.Locale;

public final class SystemUtil {
	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
	private static final long MB = 1024L * 1024L;

	private SystemUtil() {
	}

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isSolaris() {
		return OS.contains("sunos") || OS.contains("solaris");
	}

	public static boolean isMacOSX() {
		return OS.startsWith("mac");
	}

	public static boolean isFreeBSD() {
		return OS.contains("freebsd");
	}

	public static int getThreadCount() {
		return Thread.activeCount();
	}

	public static float maxMemoryMB() {
		return Runtime.getRuntime().maxMemory() / (float) MB;
	}

	public static float totalMemoryMB() {
		return Runtime.getRuntime().totalMemory() / (float) MB;
	}

	public static float usedMemoryMB() {
		Runtime r = Runtime.getRuntime();
		return (r.totalMemory() - r.freeMemory()) / (float) MB;
	}

	/** Adds a memory element with the heap figures in MB. */
	public static void writeMemory(MarkupWriter mw) {
		mw.open("memory");
		mw.createElement("max", Long.toString((long) maxMemoryMB()));
		mw.createElement("total", Long.toString((long) totalMemoryMB()));
		mw.createElement("used", Long.toString((long) usedMemoryMB()));
		mw.close("memory");
	}

	/** Adds a threads element with the live thread count. */
	public static void writeThreads(MarkupWriter mw) {
		mw.open("threads");
		mw.createElement("count", Integer.toString(getThreadCount()));
		mw.close("threads");
	}
}
