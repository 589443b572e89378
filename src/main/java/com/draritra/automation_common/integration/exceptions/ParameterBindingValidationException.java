/*
 * A PowerShell command was given a parameter value that failed validation.
 */
package com.draritra.automation_common.integration.exceptions;

public class ParameterBindingValidationException extends PowerConsoleCommandException {
	private static final long serialVersionUID = 1L;

	public ParameterBindingValidationException(String message) {
		super(message);
	}
}
