/*
 * Null-tolerant emptiness tests for collections and maps.
 */
package com.glide.util;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtil {
	private CollectionUtil() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}
}
