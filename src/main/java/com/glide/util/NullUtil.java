/*
 * Null-tolerant comparisons.
 */
package com.glide.util;

public final class NullUtil {
	private NullUtil() {
	}

	/** True when both are null or a.equals(b). */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
