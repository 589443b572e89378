/*
 * Thrown when a parameter value is refused by a validator during substitution.
 */
package com.glide.util;

public class InvalidParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidParameterException(String message) {
		super(message);
	}
}
