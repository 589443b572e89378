/*
 * Raised when the target host cannot be reached over the provider connection.
 */
package com.draritra.sw.exception;

public class ConnectionFailureException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public ConnectionFailureException(String message) {
        super(message);
    }

    public ConnectionFailureException(ExceptionCode code, Object... args) {
        super(code, args);
    }

    public ConnectionFailureException(Throwable cause, ExceptionCode code, Object... args) {
        super(cause, code, args);
    }
}
