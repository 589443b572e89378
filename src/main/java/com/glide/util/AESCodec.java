/*
 * AES encryption of byte arrays with a key set beforehand. The output is the random 16-byte IV
 * followed by the CBC/PKCS5 cipher text; decrypt reads the same form. Crypto failures surface as
 * IllegalStateException.
 */
package com.glide.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCodec {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private SecretKey fKey;

	public void setKey(SecretKey key) {
		fKey = new SecretKeySpec(key.getEncoded(), "AES");
	}

	public byte[] encrypt(byte[] data) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, fKey, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(data);
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
			System.arraycopy(body, 0, out, IV_LENGTH, body.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES encryption failed", e);
		}
	}

	public byte[] decrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, fKey, new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new IllegalStateException("AES decryption failed", e);
		}
	}
}
