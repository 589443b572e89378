/*
 * Raised when a discovery task runs past its allowed time.
 */
package com.draritra.sw.exception;

public class TaskTimeoutException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public TaskTimeoutException(String message) {
        super(message);
    }

    public TaskTimeoutException(ExceptionCode code, Object... args) {
        super(code, args);
    }

    public TaskTimeoutException(Throwable cause, ExceptionCode code, Object... args) {
        super(cause, code, args);
    }
}
