/*
 * Access to a target or resource was refused for the credentials used.
 */
package com.draritra.automation_common.integration.exceptions;

public class AutomationAuthenticationException extends AAutomationException {
	private static final long serialVersionUID = 1L;

	public AutomationAuthenticationException(String message) {
		super(ErrorType.AUTHENTICATION, message, null);
	}

	public AutomationAuthenticationException(String message, Throwable cause) {
		super(ErrorType.AUTHENTICATION, message, cause);
	}
}
