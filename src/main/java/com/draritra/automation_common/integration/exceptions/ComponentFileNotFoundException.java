/*
 * A file or path that a component needs was not found or cannot be used.
 */
package com.draritra.automation_common.integration.exceptions;

public class ComponentFileNotFoundException extends AutomationIOException {
	private static final long serialVersionUID = 1L;

	public ComponentFileNotFoundException(String message) {
		super(message, null);
	}

	public ComponentFileNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
