/*
 * Runs a shell command for a pattern: locally on the MID for LOCAL_SCRIPT, through the
 * registered shell command of the target OS when there is one (Windows), and otherwise over
 * the context's SSH provider.
 */
package com.draritra.sw.commands;

import com.draritra.sw.commands.arguments.ShellCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.exception.ConfigurationException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.kb.lang.commands.ExecutionMode;
import com.draritra.sw.providers.SSHProvider;

public class CommandRunner {

    public static String exec(ExecutionContext ctx, boolean superUser, String command, ExecutionMode mode, String params) {
        if (ExecutionMode.LOCAL_SCRIPT.equals(mode))
            return new LocalRunCommand().exec(ctx, superUser, command, mode, params);
        CommandType<String, ShellCommandArguments> type = superUser ? CommandType.SHELL_SUPER_USER_COMMAND : CommandType.SHELL_COMMAND;
        ShellCommandArguments args = new ShellCommandArguments(ctx, command, mode, params);
        CommandFactory.Runner runner = DiscoveryCommandFactory.get().getCommandRunner(ctx, type);
        if (runner.hasCommand())
            return (String) runner.execute(args, ctx);
        SSHProvider ssh = (SSHProvider) ctx.getDiscoveryProvider(ProviderType.SSH);
        if (ssh == null)
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        String full = params == null || params.trim().isEmpty() ? command : command + " " + params;
        return superUser ? ssh.execSuperUser(full) : ssh.execCommand(full);
    }
}
