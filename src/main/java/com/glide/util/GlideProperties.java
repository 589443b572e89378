/*
 * Process-wide property table: values set by the agent's configuration (mid.* parameters are
 * mirrored here) with JVM system properties as the fallback.
 */
package com.glide.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GlideProperties {
	private static final Map<String, String> fProperties = new ConcurrentHashMap<String, String>();

	private GlideProperties() {
	}

	public static void set(String name, String value) {
		if (value == null)
			fProperties.remove(name);
		else
			fProperties.put(name, value);
	}

	private static String get(String name) {
		String v = fProperties.get(name);
		return v != null ? v : System.getProperty(name);
	}

	public static int getInt(String name, int def) {
		String v = get(name);
		return StringUtil.nil(v) ? def : StringUtil.parseInt(v, def);
	}
}
