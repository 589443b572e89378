/*
 * An SLP request failed: network error, malformed reply or an error code from the agent.
 */
package com.draritra.slp;

public class SlpException extends Exception {
    private static final long serialVersionUID = 1L;

    public SlpException(String message) {
        super(message);
    }

    public SlpException(String message, Throwable cause) {
        super(message, cause);
    }
}
