/*
 * An encrypted value (such as a password) could not be decrypted.
 */
package com.draritra.automation_common.integration.exceptions;

public class DecryptionException extends AutomationIOException {
	private static final long serialVersionUID = 1L;

	public DecryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
