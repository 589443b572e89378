/*
 * Raised when the pattern library cannot resolve a referenced element.
 */
package com.draritra.sw.exception;

public class KnowledgebaseException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public KnowledgebaseException(String message) {
        super(message);
    }

    public KnowledgebaseException(ExceptionCode code, Object... args) {
        super(code, args);
    }

    public KnowledgebaseException(Throwable cause, ExceptionCode code, Object... args) {
        super(cause, code, args);
    }
}
