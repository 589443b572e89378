/*
 * Arguments of SHELL_COMMAND / SHELL_SUPER_USER_COMMAND: command, parameters and where it runs.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.lang.commands.ExecutionMode;

public class ShellCommandArguments extends BaseCommandArguments {

    private final String command;
    private final String params;
    private final ExecutionMode executionMode;

    public ShellCommandArguments(ExecutionContext context, String command, ExecutionMode executionMode, String params) {
        super(context);
        this.command = command;
        this.executionMode = executionMode;
        this.params = params == null ? "" : params;
    }

    public String getCommand() { return command; }
    public String getParams() { return params; }
    public ExecutionMode getExecutionMode() { return executionMode; }
}
