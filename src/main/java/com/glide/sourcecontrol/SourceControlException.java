/*
 * Failure of a source control operation; may carry an ISourceControlConstants.ErrorCode that
 * the probes report in place of the message.
 */
package com.glide.sourcecontrol;

public class SourceControlException extends Exception {
	private static final long serialVersionUID = 1L;

	private final ISourceControlConstants.ErrorCode fErrorCode;

	public SourceControlException(String message) {
		super(message);
		fErrorCode = null;
	}

	public SourceControlException(Throwable cause) {
		super(cause);
		fErrorCode = null;
	}

	public SourceControlException(ISourceControlConstants.ErrorCode errorCode) {
		super(errorCode.toString());
		fErrorCode = errorCode;
	}

	public ISourceControlConstants.ErrorCode getErrorCode() {
		return fErrorCode;
	}
}
