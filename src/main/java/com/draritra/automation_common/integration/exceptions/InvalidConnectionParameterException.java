/*
 * A connection was given invalid or missing parameters.
 */
package com.draritra.automation_common.integration.exceptions;

public class InvalidConnectionParameterException extends ConnectionException {
	private static final long serialVersionUID = 1L;

	public InvalidConnectionParameterException(String message) {
		super(message);
	}
}
