/*
 * Runs a command on the MID host itself.
 */
package com.draritra.sw.commands;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.lang.commands.ExecutionMode;

public interface RunCommand {
    String exec(ExecutionContext ctx, boolean superUser, String command, ExecutionMode mode, String params);
}
