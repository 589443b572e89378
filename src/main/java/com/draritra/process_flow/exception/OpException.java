/*
 * Failure of one operation of a process plan; stops the plan run.
 */
package com.draritra.process_flow.exception;

public class OpException extends Exception {
    private static final long serialVersionUID = 1L;

    public OpException(String message) {
        super(message);
    }
}
