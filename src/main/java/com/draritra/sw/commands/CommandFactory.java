/*
 * Chooses the command that implements a command type for a context's target and runs it.
 */
package com.draritra.sw.commands;

import com.draritra.sw.context.ExecutionContext;

public interface CommandFactory {

    Runner getCommandRunner(ExecutionContext ctx, CommandType<?, ?> type);

    /** Runs the chosen command (or reports that none serves the target). */
    interface Runner {
        boolean hasCommand();

        Object execute(Object args, ExecutionContext ctx);

        Object execute(Object args, ExecutionContext ctx, CommandsRunnerStrategy strategy);
    }
}
