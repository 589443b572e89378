/*
 * The PowerShell console process ended while a command was running.
 */
package com.draritra.automation_common.integration.exceptions;

public class PowerConsoleTerminatedException extends AutomationIOException {
	private static final long serialVersionUID = 1L;

	public PowerConsoleTerminatedException(String message) {
		super(message, null);
	}
}
