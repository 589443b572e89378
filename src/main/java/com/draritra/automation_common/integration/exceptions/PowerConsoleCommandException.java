/*
 * A PowerShell console command reported an error. A fatal one means the session can no longer be
 * used.
 */
package com.draritra.automation_common.integration.exceptions;

public class PowerConsoleCommandException extends CommandException {
	private static final long serialVersionUID = 1L;
	private final boolean fFatal;

	public PowerConsoleCommandException(String message) {
		this(message, false);
	}

	protected PowerConsoleCommandException(String message, boolean fatal) {
		super(message);
		fFatal = fatal;
	}

	public boolean isFatal() {
		return fFatal;
	}
}
