/*
 * An automation failure of no known kind.
 */
package com.draritra.automation_common.integration.exceptions;

public class UnknownException extends AAutomationException {
	private static final long serialVersionUID = 1L;

	public UnknownException(String message) {
		super(ErrorType.UNKNOWN, message, null);
	}

	public UnknownException(String message, Throwable cause) {
		super(ErrorType.UNKNOWN, message, cause);
	}

	public UnknownException(Throwable cause) {
		super(ErrorType.UNKNOWN, String.valueOf(cause), cause);
	}
}
