/*
 * Raised by a pattern step implemented in Groovy when it fails.
 */
package com.draritra.sw.exception;

public class GroovyPatternException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public GroovyPatternException(String message) {
        super(message);
    }

    public GroovyPatternException(ExceptionCode code, Object... args) {
        super(code, args);
    }

    public GroovyPatternException(Throwable cause, ExceptionCode code, Object... args) {
        super(cause, code, args);
    }
}
