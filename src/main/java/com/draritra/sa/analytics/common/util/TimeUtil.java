/*
 * Formats durations for the monitoring pages, e.g. "2d 03:04:05".
 */
package com.draritra.sa.analytics.common.util;

import java.lang.management.ManagementFactory;

public final class TimeUtil {

    private TimeUtil() {
    }

    public static String formatMillis(long millis) {
        long secs = Math.max(0, millis) / 1000;
        long days = secs / 86400;
        String hms = String.format("%02d:%02d:%02d", (secs / 3600) % 24, (secs / 60) % 60, secs % 60);
        return days > 0 ? days + "d " + hms : hms;
    }

    /** How long this JVM has been running. */
    public static String formatUptime() {
        return formatMillis(ManagementFactory.getRuntimeMXBean().getUptime());
    }
}
