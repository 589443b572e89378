/*
 * This MID Server cannot be upgraded at all (e.g. not installed from packages).
 */
package com.quavonia.mid.dist.upgrade;

public class NotUpgradableException extends UpgradeException {

	public NotUpgradableException(String message) {
		super(message);
	}

	public NotUpgradableException(Throwable cause) {
		super(cause);
	}

	public NotUpgradableException(String message, Throwable cause) {
		super(message, cause);
	}
}
