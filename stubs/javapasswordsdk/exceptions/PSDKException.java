/*
 * Stand-in for the password-vault vendor SDK: the checked exception of every SDK call, with an
 * error number and a reason code.
 */
package javapasswordsdk.exceptions;

public class PSDKException extends Exception {

	private final int fErrorNumber;
	private final int fReason;

	public PSDKException(String message, int errorNumber, int reason) {
		super(message);
		fErrorNumber = errorNumber;
		fReason = reason;
	}

	public int getErrorNumber() {
		return fErrorNumber;
	}

	public int getReason() {
		return fReason;
	}
}
