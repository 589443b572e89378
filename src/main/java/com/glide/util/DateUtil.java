/*
 * Date and duration helpers.
 */
package com.glide.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class DateUtil {
	private DateUtil() {
	}

	/** An elapsed time in milliseconds as hours:minutes:seconds.millis, e.g. 0:00:01.234. */
	public static String formatISO(long millis) {
		long h = TimeUnit.MILLISECONDS.toHours(millis);
		long m = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
		long s = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
		return String.format("%d:%02d:%02d.%03d", h, m, s, millis % 1000);
	}

	/** later - earlier in the unit named: "milliseconds", "seconds", "minutes", "hours" or "days". */
	public static long timeDifference(Date later, Date earlier, String unit) {
		long ms = later.getTime() - earlier.getTime();
		String u = unit == null ? "" : unit.toLowerCase();
		if (u.startsWith("sec"))
			return TimeUnit.MILLISECONDS.toSeconds(ms);
		if (u.startsWith("min"))
			return TimeUnit.MILLISECONDS.toMinutes(ms);
		if (u.startsWith("hour"))
			return TimeUnit.MILLISECONDS.toHours(ms);
		if (u.startsWith("day"))
			return TimeUnit.MILLISECONDS.toDays(ms);
		return ms;
	}
}
