/*
 * Accepts a command whose exit status is one of the given codes.
 */
package com.draritra.sw.commands;

import java.util.Arrays;
import java.util.List;

public class CommandStatusValidator {

    private final List<String> validStatuses;

    public CommandStatusValidator(String[] validStatuses) {
        this.validStatuses = Arrays.asList(validStatuses);
    }

    public boolean isValid(int exitStatus) {
        return validStatuses.contains(String.valueOf(exitStatus));
    }
}
