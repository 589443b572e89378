/*
 * Unchecked failure of process-plan automation (plan retrieval, serialisation, environment shift).
 */
package com.draritra.process_flow.exception;

public class ProcessAutomationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProcessAutomationException(String message) {
        super(message);
    }

    public ProcessAutomationException(String message, Throwable cause) {
        super(message, cause);
    }
}
