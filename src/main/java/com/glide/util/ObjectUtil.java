/*
 * Null-tolerant object comparisons.
 */
package com.glide.util;

public final class ObjectUtil {
	private ObjectUtil() {
	}

	/** True when both are null or a.equals(b). */
	public static boolean areEqual(Object a, Object b) {
		return NullUtil.equal(a, b);
	}
}
