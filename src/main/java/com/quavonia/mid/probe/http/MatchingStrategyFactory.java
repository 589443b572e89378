/*
 * Maps an HTTP classifier operator to its matching strategy: contains (the default for unknown or
 * empty operators), equals, starts_with, ends_with and regex (a pattern found anywhere in the body).
 */
package com.quavonia.mid.probe.http;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MatchingStrategyFactory {

    public static IMatchingStrategy getStrategy(String operator) {
        String op = operator == null ? "" : operator.trim().toLowerCase().replace(' ', '_');
        switch (op) {
            case "equals":
            case "=":
                return new IMatchingStrategy() {
                    public boolean match(String response, String value) { return response.trim().equals(value.trim()); }
                };
            case "starts_with":
            case "startswith":
                return new IMatchingStrategy() {
                    public boolean match(String response, String value) { return response.startsWith(value); }
                };
            case "ends_with":
            case "endswith":
                return new IMatchingStrategy() {
                    public boolean match(String response, String value) { return response.endsWith(value); }
                };
            case "regex":
            case "matches":
                return new IMatchingStrategy() {
                    public boolean match(String response, String value) throws MatchFailureException {
                        try {
                            return Pattern.compile(value, Pattern.DOTALL).matcher(response).find();
                        } catch (PatternSyntaxException e) {
                            throw new MatchFailureException("Invalid regular expression: " + value, e);
                        }
                    }
                };
            default:
                return new IMatchingStrategy() {
                    public boolean match(String response, String value) { return response.contains(value); }
                };
        }
    }
}
