/*
 * A command was run without a usable SSH session.
 */
package com.draritra.automation_common.integration.exceptions;

public class SSHInvalidSessionException extends CommandException {
	private static final long serialVersionUID = 1L;

	public SSHInvalidSessionException(String message) {
		super(message, null);
	}
}
