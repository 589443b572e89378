/*
 * Raised when a probe receives incomplete or malformed input.
 */
package com.draritra.sw.exception;

public class IncorrectInputException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public IncorrectInputException(String message) {
        super(message);
    }

    public IncorrectInputException(ExceptionCode code, Object... args) {
        super(code, args);
    }

    public IncorrectInputException(Throwable cause, ExceptionCode code, Object... args) {
        super(cause, code, args);
    }
}
