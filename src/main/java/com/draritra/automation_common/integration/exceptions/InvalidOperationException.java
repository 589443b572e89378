/*
 * An operation was asked for that cannot be carried out, such as using an unknown credential.
 */
package com.draritra.automation_common.integration.exceptions;

public class InvalidOperationException extends CommandException {
	private static final long serialVersionUID = 1L;

	public InvalidOperationException(String message) {
		super(message, null);
	}
}
