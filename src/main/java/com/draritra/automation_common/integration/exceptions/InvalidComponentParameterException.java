/*
 * A pipeline component was given an invalid or missing parameter.
 */
package com.draritra.automation_common.integration.exceptions;

public class InvalidComponentParameterException extends AutomationComponentException {
	private static final long serialVersionUID = 1L;

	public InvalidComponentParameterException(String message) {
		super(message, null);
	}
}
