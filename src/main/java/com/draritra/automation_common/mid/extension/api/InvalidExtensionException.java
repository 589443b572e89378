/*
 * The named extension class cannot be used as an extension, or the extension asked for is not active.
 */
package com.draritra.automation_common.mid.extension.api;

public class InvalidExtensionException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidExtensionException(String message) {
		super(message);
	}

	public InvalidExtensionException(String message, Throwable cause) {
		super(message, cause);
	}
}
