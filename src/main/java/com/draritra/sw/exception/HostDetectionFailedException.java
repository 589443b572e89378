/*
 * Raised when the target host name cannot be resolved or detected.
 */
package com.draritra.sw.exception;

public class HostDetectionFailedException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public HostDetectionFailedException(String message) {
        super(message);
    }

    public HostDetectionFailedException(ExceptionCode code, Object... args) {
        super(code, args);
    }

    public HostDetectionFailedException(Throwable cause, ExceptionCode code, Object... args) {
        super(cause, code, args);
    }
}
