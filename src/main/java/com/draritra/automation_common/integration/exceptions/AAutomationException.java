/*
 * Base of the checked automation failures; each carries the ErrorType whose code a probe reports.
 */
package com.draritra.automation_common.integration.exceptions;

public abstract class AAutomationException extends Exception {
	private static final long serialVersionUID = 1L;
	private final ErrorType fErrorType;

	protected AAutomationException(ErrorType type, String message, Throwable cause) {
		super(message, cause);
		fErrorType = type;
	}

	public int getErrorCode() {
		return fErrorType.getErrorCode();
	}
}
