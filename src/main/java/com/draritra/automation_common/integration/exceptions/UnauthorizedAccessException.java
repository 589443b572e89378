/*
 * The PowerShell target refused access for the credential used.
 */
package com.draritra.automation_common.integration.exceptions;

public class UnauthorizedAccessException extends PowerConsoleCommandException {
	private static final long serialVersionUID = 1L;

	public UnauthorizedAccessException(String message) {
		super(message);
	}
}
