/*
 * Decrypts data that was encrypted with the public half of one of the agent's RSA key pairs.
 */
package com.glide.util;

import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;

public class RSADecrypter {

	public static byte[] decryptBytes(byte[] cipherText, RSAPrivateKey key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(cipherText);
	}
}
