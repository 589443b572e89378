/*
 * A command did not finish within its timeout.
 */
package com.draritra.automation_common.integration.exceptions;

public class CommandTimeoutException extends CommandException {
	private static final long serialVersionUID = 1L;

	public CommandTimeoutException(String message) {
		super(ErrorType.COMMAND_TIMEOUT, message, null);
	}
}
