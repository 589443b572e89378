/*
 * Raised when no credential could authenticate against the target host.
 */
package com.draritra.sw.exception;

public class AuthenticationFailureException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailureException(String message) {
        super(message);
    }

    public AuthenticationFailureException(ExceptionCode code, Object... args) {
        super(code, args);
    }

    public AuthenticationFailureException(Throwable cause, ExceptionCode code, Object... args) {
        super(cause, code, args);
    }
}
