/*
 * Checks command output against failure patterns: "access denied" messages and the error
 * patterns configured in mid.sa.command_failure_regex.
 */
package com.draritra.sw.providers;

import com.quavonia.mid.services.Config;

import java.util.regex.Pattern;

public class RegexCommandValidationHelper {

    private static final Pattern ACCESS_DENIED = Pattern.compile(
            "(?i)access is denied|access denied|permission denied|insufficient privilege");

    /** False when the output reports that access was denied. */
    public static boolean checkAccessDenied(String command, String output) {
        return output == null || !ACCESS_DENIED.matcher(output).find();
    }

    /** False when the output matches the configured command failure pattern. */
    public static boolean validate(String command, String output) {
        String regex = Config.get().getProperty("mid.sa.command_failure_regex");
        if (regex == null || regex.trim().isEmpty() || output == null)
            return true;
        return !Pattern.compile(regex).matcher(output).find();
    }
}
