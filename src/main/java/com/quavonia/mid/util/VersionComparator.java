/*
 * Orders dotted version strings (e.g. "4.1" < "4.10" < "5.0") part by part: numeric parts by
 * value, other parts as text; missing parts count as 0.
 */
package com.quavonia.mid.util;

import java.util.Comparator;

public class VersionComparator implements Comparator<String> {

	public int compare(String v1, String v2) {
		String[] a = v1 == null ? new String[0] : v1.trim().split("[.\\-_]");
		String[] b = v2 == null ? new String[0] : v2.trim().split("[.\\-_]");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String p1 = i < a.length ? a[i] : "0";
			String p2 = i < b.length ? b[i] : "0";
			int c;
			if (p1.matches("\\d+") && p2.matches("\\d+"))
				c = new java.math.BigInteger(p1).compareTo(new java.math.BigInteger(p2));
			else
				c = p1.compareTo(p2);
			if (c != 0)
				return c;
		}
		return 0;
	}
}
