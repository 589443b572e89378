/*
 * A value could not be encrypted or decrypted.
 */
package com.draritra.automation_common.integration.exceptions;

public class EncryptionException extends AutomationIOException {
	private static final long serialVersionUID = 1L;

	public EncryptionException(String message) {
		super(message, null);
	}

	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
