/*
 * Kinds of automation failure, each with the numeric result code a probe reports for it.
 */
package com.draritra.automation_common.integration.exceptions;

public enum ErrorType {
	UNKNOWN(100), AUTHENTICATION(101), IO(102), COMMAND(103), COMPONENT(104), COMMAND_TIMEOUT(105);

	private final int fErrorCode;

	ErrorType(int errorCode) {
		fErrorCode = errorCode;
	}

	public int getErrorCode() {
		return fErrorCode;
	}
}
