/*
 * A Windows service could not be queried, stopped or removed.
 */
package com.glide.util;

public class WindowsServiceControlException extends Exception {
	private static final long serialVersionUID = 1L;

	public WindowsServiceControlException(String message) {
		super(message);
	}
}
