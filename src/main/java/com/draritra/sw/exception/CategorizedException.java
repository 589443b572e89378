/*
 * Base of the discovery engine's unchecked exceptions: carries an ExceptionCode whose message
 * template is formatted with the given arguments, plus an optional cause.
 */
package com.draritra.sw.exception;

import java.text.MessageFormat;

public class CategorizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ExceptionCode code;
    private final Object[] args;

    public CategorizedException(String message) {
        super(message);
        this.code = null;
        this.args = new Object[0];
    }

    public CategorizedException(ExceptionCode code, Object... args) {
        this((Throwable) null, code, args);
    }

    public CategorizedException(Throwable cause, ExceptionCode code, Object... args) {
        super(cause);
        this.code = code;
        this.args = args == null ? new Object[0] : args;
    }

    public CategorizedException(String message, ExceptionCode code, Object... args) {
        super(message);
        this.code = code;
        this.args = args == null ? new Object[0] : args;
    }

    public ExceptionCode getCode() {
        return code;
    }

    public Throwable getRootException() {
        return getCause();
    }

    @Override
    public String getMessage() {
        String own = super.getMessage();
        if (code == null)
            return own;
        String formatted = MessageFormat.format(code.getMessage(), args);
        if (own != null && getCause() == null)
            return own + ": " + formatted;
        return formatted;
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }
}
