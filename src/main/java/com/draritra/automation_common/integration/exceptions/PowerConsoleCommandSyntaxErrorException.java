/*
 * A PowerShell command could not be parsed.
 */
package com.draritra.automation_common.integration.exceptions;

public class PowerConsoleCommandSyntaxErrorException extends PowerConsoleCommandException {
	private static final long serialVersionUID = 1L;

	public PowerConsoleCommandSyntaxErrorException(String message) {
		super(message);
	}
}
