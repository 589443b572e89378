/*
 * A pipeline component or connection was set up with invalid or missing parameters.
 */
package com.draritra.automation_common.integration.exceptions;

public class AutomationComponentException extends AAutomationException {
	private static final long serialVersionUID = 1L;

	public AutomationComponentException(String message) {
		super(ErrorType.COMPONENT, message, null);
	}

	public AutomationComponentException(String message, Throwable cause) {
		super(ErrorType.COMPONENT, message, cause);
	}
}
