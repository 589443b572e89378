/*
 * Static string helpers used all over the agent: nil tests, equality that tolerates nulls,
 * joining and splitting of comma (or other) separated lists, lenient number and boolean parsing,
 * HTML escaping and a few encoding conversions.
 */
package com.glide.util;

import com.glide.collections.StringList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public final class StringUtil {
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static final String DEFAULT_SEPARATOR = ",";

	private StringUtil() {
	}

	/** True for null, empty or whitespace-only text. */
	public static boolean nil(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean notNil(String s) {
		return !nil(s);
	}

	/** Returns s, or def when s is nil. */
	public static String subNil(String s, String def) {
		return nil(s) ? def : s;
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public static boolean areEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean areNotEqual(String a, String b) {
		return !areEqual(a, b);
	}

	public static boolean isMemberOf(String s, String[] list) {
		if (list == null)
			return false;
		for (String e : list)
			if (areEqual(s, e))
				return true;
		return false;
	}

	public static String join(Collection<?> c) {
		return join(c, DEFAULT_SEPARATOR);
	}

	public static String join(Collection<?> c, String sep) {
		if (c == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = c.iterator(); it.hasNext();) {
			sb.append(String.valueOf(it.next()));
			if (it.hasNext())
				sb.append(sep);
		}
		return sb.toString();
	}

	public static String join(Object[] a, String sep) {
		return a == null ? "" : join(Arrays.asList(a), sep);
	}

	public static ArrayList<String> fromStringArray(String[] a) {
		return fromStringArray(a, a == null ? 0 : a.length);
	}

	/** The first count entries of the array as a list. */
	public static ArrayList<String> fromStringArray(String[] a, int count) {
		ArrayList<String> l = new ArrayList<String>();
		for (int i = 0; a != null && i < count && i < a.length; i++)
			l.add(a[i]);
		return l;
	}

	/** Splits comma separated text, trimming each part; nil text gives an empty list. */
	public static StringList split(String s) {
		return split(s, DEFAULT_SEPARATOR, true);
	}

	public static StringList split(String s, String sep) {
		return split(s, sep, true);
	}

	/** Splits at each occurrence of the literal separator; empty parts (after trimming) are dropped. */
	public static StringList split(String s, String sep, boolean trim) {
		StringList l = new StringList();
		if (s == null || s.length() == 0)
			return l;
		for (String p : s.split(Pattern.quote(sep), -1)) {
			if (trim)
				p = p.trim();
			if (p.length() > 0)
				l.add(p);
		}
		return l;
	}

	public static int parseInt(String s) {
		return parseInt(s, 0);
	}

	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0L;
		}
	}

	/** "true", "yes", "y", "on" and "1" (any case) are true; anything else is false. */
	public static boolean toBoolean(String s) {
		if (s == null)
			return false;
		String v = s.trim().toLowerCase();
		return "true".equals(v) || "yes".equals(v) || "y".equals(v) || "on".equals(v) || "1".equals(v);
	}

	/** True when s is a (possibly signed) decimal number. */
	public static boolean isNumeric(String s) {
		return s != null && s.trim().matches("[-+]?\\d+(\\.\\d+)?");
	}

	public static boolean isPositiveInteger(String s) {
		return s != null && s.trim().matches("\\+?0*[1-9]\\d*");
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	public static byte[] base64DecodeAsBytes(String s) {
		return java.util.Base64.getMimeDecoder().decode(s == null ? "" : s);
	}

	public static String base64Decode(String s) {
		return new String(base64DecodeAsBytes(s), StandardCharsets.UTF_8);
	}

	public static String escapeHTML(String s) {
		return s == null ? null : StringEscapeUtils.escapeHtml4(s);
	}

	/** Escapes a value for use inside a JSON string literal. */
	public static String escapeJson(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	public static String unEscapeHTML(String s) {
		return s == null ? null : StringEscapeUtils.unescapeHtml4(s);
	}

	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(nullToEmpty(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Replaces every match of the pattern in s with the replacement text, taken literally. */
	public static String regexTransform(String s, Pattern p, String replacement) {
		if (s == null)
			return null;
		return p.matcher(s).replaceAll(Matcher.quoteReplacement(replacement));
	}

	public static String replaceAllNonAlphaNumeric(String s, String replacement) {
		return s == null ? null : s.replaceAll("[^A-Za-z0-9]", Matcher.quoteReplacement(replacement));
	}

	/** Reads the whole stream as UTF-8 text. */
	public static StringBuilder getStringFromStream(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		Reader r = new InputStreamReader(is, StandardCharsets.UTF_8);
		char[] buf = new char[8192];
		int n;
		while ((n = r.read(buf)) != -1)
			sb.append(buf, 0, n);
		return sb;
	}
}
