/*
 * The command registry. It knows the command classes of this package; for a command type it
 * picks, among the commands of that type whose @CommandMetaData OS family (and OS types, when
 * listed) match the context's target, the one with the lowest order. Commands without metadata
 * serve every target. A script configured on the instance for the type takes precedence.
 */
package com.draritra.sw.commands;

import com.draritra.sw.commands.cloud.AwsApiCommand;
import com.draritra.sw.commands.wmi.GetFileNamesByExpressionWmiCommand;
import com.draritra.sw.commands.wmi.ProcessListWmiCommand;
import com.draritra.sw.commands.wmi.ProcessOnPortWmiCommand;
import com.draritra.sw.commands.wmi.WindowsHttpCommand;
import com.draritra.sw.commands.wmi.WindowsShellCommand;
import com.draritra.sw.commands.wmi.WmiInvokeMethodCommand;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.log.DiscoLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiscoveryCommandFactory implements CommandFactory {

    private static final DiscoLog log = DiscoLog.getLogger(DiscoveryCommandFactory.class);

    /** The command classes present on the MID. */
    private static final List<Class<? extends DiscoveryCommand<?, ?>>> COMMANDS = Arrays.<Class<? extends DiscoveryCommand<?, ?>>>asList(
            GetFileInfoLinuxCommand.class,
            OpenPortsSshCommandSolaris.class,
            TraceRouteUnixCommand.class,
            GetTrackedFileCommand.class,
            GetFileNamesByExpressionWmiCommand.class,
            ProcessListWmiCommand.class,
            ProcessOnPortWmiCommand.class,
            WindowsHttpCommand.class,
            WindowsShellCommand.class,
            WmiInvokeMethodCommand.class,
            AwsApiCommand.class);

    private static final DiscoveryCommandFactory INSTANCE = new DiscoveryCommandFactory();

    private final List<DiscoveryCommand<?, ?>> prototypes = new ArrayList<DiscoveryCommand<?, ?>>();

    private DiscoveryCommandFactory() {
        for (Class<? extends DiscoveryCommand<?, ?>> c : COMMANDS) {
            try {
                prototypes.add(c.newInstance());
            } catch (Exception e) {
                log.error("Cannot register command " + c.getName(), e);
            }
        }
    }

    public static CommandFactory get() {
        return INSTANCE;
    }

    @Override
    public Runner getCommandRunner(ExecutionContext ctx, CommandType<?, ?> type) {
        return new CommandRunnerImpl(type, select(ctx, type));
    }

    private DiscoveryCommand<?, ?> select(ExecutionContext ctx, CommandType<?, ?> type) {
        String script = ExtCommandWithMetaDataHolder.get().getScript(type, ctx.getOsFamily());
        if (script != null && type == CommandType.GET_TRACKED_FILE) {
            GetTrackedFileScriptCommand ext = new GetTrackedFileScriptCommand();
            ext.setScript(script);
            return ext;
        }
        DiscoveryCommand<?, ?> best = null;
        int bestOrder = Integer.MAX_VALUE;
        for (DiscoveryCommand<?, ?> proto : prototypes) {
            if (proto.getCommandType() != type)
                continue;
            CommandMetaData md = proto.getClass().getAnnotation(CommandMetaData.class);
            int order = md == null ? Integer.MAX_VALUE - 1 : md.order();
            if (md != null && !matches(md, ctx))
                continue;
            if (best == null || order < bestOrder) {
                best = proto;
                bestOrder = order;
            }
        }
        if (best == null)
            return null;
        try {
            return best.getClass().newInstance();
        } catch (Exception e) {
            throw new CommandFailureException(e, ExceptionCode.INTERNAL_ERROR, "Cannot create " + best.getClass().getName());
        }
    }

    private static boolean matches(CommandMetaData md, ExecutionContext ctx) {
        if (ctx.getOsFamily() == null || !md.applyToOsFamily().equalsIgnoreCase(ctx.getOsFamily()))
            return false;
        if (md.applyToOsType().length == 0)
            return true;
        for (String t : md.applyToOsType()) {
            if (t.equalsIgnoreCase(ctx.getOsType()))
                return true;
        }
        return false;
    }

    private static class CommandRunnerImpl implements Runner {
        private final CommandType<?, ?> type;
        private final DiscoveryCommand<?, ?> command;

        CommandRunnerImpl(CommandType<?, ?> type, DiscoveryCommand<?, ?> command) {
            this.type = type;
            this.command = command;
        }

        @Override
        public boolean hasCommand() {
            return command != null;
        }

        @Override
        public Object execute(Object args, ExecutionContext ctx) {
            return execute(args, ctx, null);
        }

        @Override
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public Object execute(Object args, ExecutionContext ctx, CommandsRunnerStrategy strategy) {
            if (command == null) {
                if (strategy != null)
                    return null;
                throw new CommandFailureException(ExceptionCode.COMMAND_FAILED, type.toString(),
                        "no command for OS " + ctx.getOsFamily() + "/" + ctx.getOsType(), "");
            }
            try {
                return ((DiscoveryCommand) command).execute(args);
            } catch (CategorizedException e) {
                if (strategy == CommandsRunnerStrategy.NO_EXCEPTION_ON_FAILURE) {
                    log.debug("Command " + type + " failed: " + e.getMessage());
                    return null;
                }
                throw e;
            }
        }
    }
}
