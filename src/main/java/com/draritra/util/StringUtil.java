/*
 * String helpers.
 */
package com.draritra.util;

public final class StringUtil {
	private StringUtil() {
	}

	/** @return true when s is neither null nor blank */
	public static boolean notNil(String s) {
		return s != null && s.trim().length() > 0;
	}
}
