/*
 * A command run on a target failed.
 */
package com.draritra.automation_common.integration.exceptions;

public class CommandException extends AAutomationException {
	private static final long serialVersionUID = 1L;

	public CommandException(String message) {
		super(ErrorType.COMMAND, message, null);
	}

	public CommandException(String message, Throwable cause) {
		super(ErrorType.COMMAND, message, cause);
	}

	protected CommandException(ErrorType type, String message, Throwable cause) {
		super(type, message, cause);
	}
}
