/*
 * Converts between comma separated text and string lists/sets; entries are trimmed and empty
 * entries dropped when splitting.
 */
package com.glide.util;

import com.glide.collections.StringList;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class CsvUtil {
	private CsvUtil() {
	}

	public static String toCsv(Collection<String> values) {
		return StringUtil.join(values, ",");
	}

	public static StringList toStringList(String csv) {
		return StringUtil.split(csv);
	}

	public static Set<String> toStringSet(String csv) {
		return new LinkedHashSet<String>(toStringList(csv));
	}
}
