/*
 * A command cannot run as requested (bad input or unsupported settings).
 */
package com.draritra.automation_common.integration.exceptions;

public class InvalidCommandException extends CommandException {
	private static final long serialVersionUID = 1L;

	public InvalidCommandException(String message) {
		super(message, null);
	}
}
