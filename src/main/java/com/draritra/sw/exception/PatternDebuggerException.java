/*
 * Raised when a pattern debugger task cannot be prepared or run.
 */
package com.draritra.sw.exception;

public class PatternDebuggerException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public PatternDebuggerException(String message) {
        super(message);
    }

    public PatternDebuggerException(ExceptionCode code, Object... args) {
        super(code, args);
    }

    public PatternDebuggerException(Throwable cause, ExceptionCode code, Object... args) {
        super(cause, code, args);
    }
}
