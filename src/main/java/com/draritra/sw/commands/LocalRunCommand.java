/*
 * Runs a command on the local host with LocalCommandRunner and joins stdout and stderr into one
 * response. If the context holds a CommandValidator under "_DEFAULT_COMMAND_VALIDATOR_", that
 * validator checks the result and can turn it into a CommandFailureException.
 */
package com.draritra.sw.commands;

import com.glide.util.Log;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.context.support.proc.LocalCommandRunner;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.kb.lang.commands.ExecutionMode;
import com.draritra.sw.providers.CommandValidator;

/**
 * This class executes a given command on the local machine
 * without the use of WMI nor SSH.
 *
 */
public class LocalRunCommand implements RunCommand {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * Execute a command on the local machine
     *
     * @param ctx the execution context to run within
     * @param superUser not used for local execution
     * @param commandStr the command to run
     * @param mode the mode of command execution
     * @param params the arguments appended to the command
     * @return the response from the command executed
     */
    @Override
    public String exec(ExecutionContext ctx, boolean superUser, String commandStr,
                       ExecutionMode mode, String params) {
        // params are joined into the command that is run, logged and validated.
        String cmd = params == null ? commandStr : commandStr +  " " + params;

        Log.debug("Executing local command: " + cmd);
        LocalCommandRunner localCommandRunner = new LocalCommandRunner();
        int exitCode = localCommandRunner.executeCommand(cmd);
        // stderr is appended only when it is non-empty: stdout "ok" with stderr "warn" gives "ok",
        // the line separator, then "warn".
        String response = localCommandRunner.getStderr() == null || localCommandRunner.getStderr().isEmpty() ? localCommandRunner.getStdout() :
                localCommandRunner.getStdout() + LINE_SEPARATOR + localCommandRunner.getStderr();
        Log.debug("Local command exit code: " + exitCode + "\nLocal command result: " + response);
        // With no validator in the context, every exit code is accepted and the response is
        // returned.
        CommandValidator validator = (CommandValidator) ctx.getAttribute("_DEFAULT_COMMAND_VALIDATOR_");
        // The exit code is passed as text. A failed check raises an error that carries the
        // command, the host name, the exit code and the response.
        if (validator != null && !validator.validate(cmd, response, exitCode +"", null)) {
            throw new CommandFailureException(exitCode + "",
                    ExceptionCode.COMMAND_FAILED,
                    new Object[]{cmd, ctx.getHostName(), exitCode, response});
        }
        return response;
    }
}
