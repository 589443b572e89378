/*
 * Raised when a classifier value cannot be applied to a response (e.g. an invalid pattern).
 */
package com.quavonia.mid.probe.http;

public class MatchFailureException extends Exception {
    public MatchFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
