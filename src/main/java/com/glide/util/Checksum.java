/*
 * The SHA-256 checksum of a text (UTF-8), as lower-case hex.
 */
package com.glide.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Checksum {
	private final String fText;

	public Checksum(String text) {
		fText = text == null ? "" : text;
	}

	public String get() {
		try {
			return StringUtil.toHexString(MessageDigest.getInstance("SHA-256").digest(fText.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
