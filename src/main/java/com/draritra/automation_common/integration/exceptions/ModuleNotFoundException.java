/*
 * A PowerShell module to import was not found on the host.
 */
package com.draritra.automation_common.integration.exceptions;

public class ModuleNotFoundException extends PowerConsoleCommandException {
	private static final long serialVersionUID = 1L;

	public ModuleNotFoundException(String message) {
		super(message);
	}
}
