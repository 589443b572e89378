/*
 * One way of testing an HTTP response body against a classifier value.
 */
package com.quavonia.mid.probe.http;

public interface IMatchingStrategy {
    boolean match(String response, String value) throws MatchFailureException;
}
