/*
 * No credential could authenticate to the target.
 */
package com.draritra.automation_common.integration.exceptions;

public class AuthenticationFailedException extends AutomationAuthenticationException {
	private static final long serialVersionUID = 1L;

	public AuthenticationFailedException(String message) {
		super(message, null);
	}
}
