/*
 * Regular expression helpers.
 */
package com.glide.util;

public final class RegexUtil {
	private static final String SPECIAL = "\\^$.|?*+()[]{}";

	private RegexUtil() {
	}

	/** Escapes every regex metacharacter so the text matches itself literally. */
	public static String escapeRegex(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (char c : s.toCharArray()) {
			if (SPECIAL.indexOf(c) >= 0)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}
}
