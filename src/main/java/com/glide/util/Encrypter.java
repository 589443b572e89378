/*
 * Encrypts and decrypts single text values (passwords in probe parameters and extension
 * settings) with the MID server's configured encrypter; the encrypted form is Base64 text.
 */
package com.glide.util;

import com.draritra.automation_common.mid.config.IMidServerEncrypter;
import com.quavonia.mid.services.Config;

import java.nio.charset.StandardCharsets;

public class Encrypter {
	private final IMidServerEncrypter fEncrypter;

	public Encrypter() {
		fEncrypter = Config.get().getEncrypter();
		if (fEncrypter == null)
			throw new IllegalStateException("MID server encrypter is not initialized");
	}

	public String encrypt(String clear) throws Exception {
		if (clear == null || clear.isEmpty())
			return clear;
		return java.util.Base64.getEncoder().encodeToString(fEncrypter.encrypt(clear.getBytes(StandardCharsets.UTF_8)));
	}

	public String decrypt(String encrypted) throws Exception {
		if (encrypted == null || encrypted.isEmpty())
			return encrypted;
		return new String(fEncrypter.decrypt(java.util.Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
	}
}
