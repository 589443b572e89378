/*
 * IP address text checks.
 */
package com.glide.util;

import java.util.regex.Pattern;

public final class IPAddressUtil {
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	private IPAddressUtil() {
	}

	/** True for dotted-quad text such as 10.1.2.3. */
	public static boolean isIPv4Address(String s) {
		return s != null && IPV4.matcher(s.trim()).matches();
	}
}
