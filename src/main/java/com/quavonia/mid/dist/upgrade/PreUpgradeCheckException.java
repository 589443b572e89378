/*
 * The checks run before an upgrade (disk space, download, file contents) failed.
 */
package com.quavonia.mid.dist.upgrade;

public class PreUpgradeCheckException extends UpgradeException {

	public PreUpgradeCheckException(String message) {
		super(message);
	}

	public PreUpgradeCheckException(Throwable cause) {
		super(cause);
	}

	public PreUpgradeCheckException(String message, Throwable cause) {
		super(message, cause);
	}
}
