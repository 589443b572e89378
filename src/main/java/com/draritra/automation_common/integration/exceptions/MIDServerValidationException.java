/*
 * The agent's own key pair or key store failed validation.
 */
package com.draritra.automation_common.integration.exceptions;

public class MIDServerValidationException extends AutomationIOException {
	private static final long serialVersionUID = 1L;

	public MIDServerValidationException(String message) {
		super(message, null);
	}

	public MIDServerValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
