/*
 * Base64 encoding of byte arrays (standard alphabet), optionally broken into MIME lines.
 */
package com.glide.util;

import java.nio.charset.StandardCharsets;

public final class Base64 {
	private Base64() {
	}

	public static String encode(byte[] data) {
		return data == null ? null : java.util.Base64.getEncoder().encodeToString(data);
	}

	/** The encoding as characters; lineSep breaks it into 76-character lines. */
	public static char[] encodeToChar(byte[] data, boolean lineSep) {
		byte[] enc = (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
		return new String(enc, StandardCharsets.US_ASCII).toCharArray();
	}
}
