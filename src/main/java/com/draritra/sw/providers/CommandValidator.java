/*
 * Decides whether the response of a shell command counts as success.
 */
package com.draritra.sw.providers;

public abstract class CommandValidator {
    public abstract boolean validate(String command, String response, String status, String privilegedCommand);
}
