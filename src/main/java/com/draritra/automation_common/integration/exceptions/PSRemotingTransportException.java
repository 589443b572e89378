/*
 * The PowerShell remoting connection to the target failed; the session is lost, so this is fatal.
 */
package com.draritra.automation_common.integration.exceptions;

public class PSRemotingTransportException extends PowerConsoleCommandException {
	private static final long serialVersionUID = 1L;

	public PSRemotingTransportException(String message) {
		super(message, true);
	}
}
