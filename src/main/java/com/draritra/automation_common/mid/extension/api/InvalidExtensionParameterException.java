/*
 * An extension was given parameters it cannot work with.
 */
package com.draritra.automation_common.mid.extension.api;

public class InvalidExtensionParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidExtensionParameterException(String message) {
		super(message);
	}

	public InvalidExtensionParameterException(String message, Throwable cause) {
		super(message, cause);
	}
}
