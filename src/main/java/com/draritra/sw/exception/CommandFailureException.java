/*
 * Raised when a discovery command fails on the target host.
 */
package com.draritra.sw.exception;

public class CommandFailureException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public CommandFailureException(String message) {
        super(message);
    }

    public CommandFailureException(ExceptionCode code, Object... args) {
        super(code, args);
    }

    public CommandFailureException(Throwable cause, ExceptionCode code, Object... args) {
        super(cause, code, args);
    }

    public CommandFailureException(String message, ExceptionCode code, Object... args) {
        super(message, code, args);
    }
}
