/*
 * Raised when a command argument or script output fails validation.
 */
package com.draritra.sw.exception;

public class ValidationException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
