/*
 * Raised when the output of a command run on the target cannot be parsed.
 */
package com.draritra.sw.exeption;

import com.draritra.sw.exception.CategorizedException;

public class CommandOutputParsingException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public CommandOutputParsingException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
