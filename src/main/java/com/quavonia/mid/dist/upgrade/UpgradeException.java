/*
 * A MID Server upgrade step failed.
 */
package com.quavonia.mid.dist.upgrade;

public class UpgradeException extends Exception {

	public UpgradeException(String message) {
		super(message);
	}

	public UpgradeException(Throwable cause) {
		super(cause);
	}

	public UpgradeException(String message, Throwable cause) {
		super(message, cause);
	}
}
