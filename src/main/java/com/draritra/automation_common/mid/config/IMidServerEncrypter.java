/*
 * Encrypts and decrypts the agent's secured configuration values; the class is named in the
 * configuration and set up with the agent properties.
 */
package com.draritra.automation_common.mid.config;

import java.util.Properties;

public interface IMidServerEncrypter {
	void intialize(Properties properties) throws Exception;

	byte[] encrypt(byte[] unencryptedData) throws Exception;

	byte[] decrypt(byte[] encryptedData) throws Exception;
}
