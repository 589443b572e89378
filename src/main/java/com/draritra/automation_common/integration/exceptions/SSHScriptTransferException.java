/*
 * A script could not be copied to the SSH target.
 */
package com.draritra.automation_common.integration.exceptions;

public class SSHScriptTransferException extends AutomationIOException {
	private static final long serialVersionUID = 1L;

	public SSHScriptTransferException(String message) {
		super(message, null);
	}
}
