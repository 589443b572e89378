/*
 * How a command runner reacts when no command serves the target (CAN_RETURN_NULL) or the
 * command fails (NO_EXCEPTION_ON_FAILURE): it returns null instead of throwing.
 */
package com.draritra.sw.commands;

public enum CommandsRunnerStrategy {
    CAN_RETURN_NULL, NO_EXCEPTION_ON_FAILURE
}
