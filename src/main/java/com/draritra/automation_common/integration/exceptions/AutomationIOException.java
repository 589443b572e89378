/*
 * Reading, writing or reaching a target or local resource failed.
 */
package com.draritra.automation_common.integration.exceptions;

public class AutomationIOException extends AAutomationException {
	private static final long serialVersionUID = 1L;

	public AutomationIOException(String message) {
		super(ErrorType.IO, message, null);
	}

	public AutomationIOException(String message, Throwable cause) {
		super(ErrorType.IO, message, cause);
	}

	public AutomationIOException(Throwable cause) {
		super(ErrorType.IO, String.valueOf(cause), cause);
	}
}
