/*
 * An environment or shell variable could not be set in a session.
 */
package com.draritra.automation_common.integration.exceptions;

public class EnvironmentModificationException extends CommandException {
	private static final long serialVersionUID = 1L;

	public EnvironmentModificationException(String message) {
		super(message, null);
	}
}
