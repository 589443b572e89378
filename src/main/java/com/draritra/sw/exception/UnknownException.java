/*
 * Wraps unexpected failures of a discovery run.
 */
package com.draritra.sw.exception;

public class UnknownException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public UnknownException(String message) {
        super(message);
    }

    public UnknownException(ExceptionCode code, Object... args) {
        super(code, args);
    }

    public UnknownException(Throwable cause, ExceptionCode code, Object... args) {
        super(cause, code, args);
    }
}
