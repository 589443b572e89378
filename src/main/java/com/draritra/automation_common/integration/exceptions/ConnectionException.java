/*
 * A connection to a target could not be made or kept.
 */
package com.draritra.automation_common.integration.exceptions;

public class ConnectionException extends AutomationIOException {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message, null);
	}
}
