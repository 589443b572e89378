/*
 * Numeric helpers.
 */
package com.glide.util;

public final class MathUtil {
	private MathUtil() {
	}

	/** -1, 0 or 1 as a is less than, equal to or greater than b. */
	public static int compSignum(long a, long b) {
		return a < b ? -1 : (a == b ? 0 : 1);
	}
}
