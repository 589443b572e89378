/*
 * Runs a shell command on a Windows target through the context's WMI provider and returns its
 * output. In service mode, PowerShell is tried first when the MID property enables it. Otherwise,
 * or after a PowerShell failure, the command is wrapped in rctrlx, once the matching rctrlx binary
 * has been copied into each local WMI collector folder. Other commands go through the shared-drive
 * helper when they are dir commands on a shared drive, and straight to WMI otherwise. Any non-null
 * response is checked against the command's validation regex before it is returned.
 */
package com.draritra.sw.commands.wmi;

import com.glide.collections.StringSet;
import com.glide.util.FileUtil;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.FileSystem;
import com.draritra.sw.commands.CommandMetaData;
import com.draritra.sw.commands.CommandType;
import com.draritra.sw.commands.arguments.ShellCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.context.support.proc.LocalCommandRunner;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.kb.lang.commands.ExecutionMode;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.providers.RegexCommandValidationHelper;
import com.draritra.sw.providers.WMIProvider;
import com.draritra.sw.util.HashUtils;

import java.util.regex.Matcher;

/**
 * ShellCommand command for windows machines.
 * <p>
 * Commands in {@link ExecutionMode#SERVICE} mode are run either through powershell or through rctrlx,
 * depending on the MID properties. Other commands run through WMI, with special handling for dir commands
 * on shared drives.
 */
@CommandMetaData(
        applyToOsFamily = "WINDOWS",
        order = 1)
public class WindowsShellCommand extends WmiCommand<String, ShellCommandArguments> {

    /**
     * Consulted only outside service mode; it decides whether a command is a dir on a shared drive
     * and can run it with extra flags.
     */
    private SharedDriveHelper sharedDriveHelper = new SharedDriveHelperImpl();

    private static DiscoLog log = DiscoLog.getLogger(WindowsShellCommand.class);

    /**
     * Executes the shell command on the target and validates the response.
     */
    @Override
    public String execute(ShellCommandArguments input) {
        ExecutionContext context = input.getContext();
        WMIProvider wmi = getWmiProvider(context);

        // With no WMI provider for this context nothing runs and the caller gets null, the same
        // result as when rctrlx is disabled.
        if (wmi == null) {
            return null;
        }

        String response;

        ExecutionMode executionMode = input.getExecutionMode();
        if (executionMode != null && executionMode.equals(ExecutionMode.SERVICE)) {
            // PowerShell is opt-in (default false) and rctrlx is opt-out (default true), so with
            // neither property set, service commands go only through rctrlx.
            boolean usePowershellForAsService = Config.get().getBooleanProperty("sa.mid.use_powershell_for_as_service", false);
            boolean useRctrlxForAsService = Config.get().getBooleanProperty("sa.mid.use_rctrlx_for_as_service", true);

            if (usePowershellForAsService) {
                String commandWithParams = input.getCommand() + " " + input.getParams();
                try {
                    // A PowerShell result is returned at once, so it never reaches the regex
                    // validation at the end of the method.
                    return wmi.executeCommandUsingPowershell(commandWithParams);
                }
                catch (CategorizedException e) {
                    log.debugex("Failed to execute command as service using powershell. " + e.getMessage(), e);
                    // The failure is rethrown only when rctrlx is disabled; otherwise it is logged
                    // and control falls through to the rctrlx path.
                    if (!useRctrlxForAsService) {
                        throw e;
                    }
                }
            }

            if (useRctrlxForAsService) {
                String platformType = context.getCommandManager().getAddressWidth(context);
                if (StringUtil.nil(platformType)) {
                    // default to 32 bit when the address width is unknown
                    platformType = "32";
                }
                // The copy runs before every rctrlx call and swallows its own failures, so the
                // command is still sent even when the binary could not be placed.
                copyRctrlx(platformType);

                // The platform folder prefixes the call, and the {0}, {1} and {2} placeholders
                // stay literal in the string handed to executeCommand. For example, platform 64,
                // command cmd and params /c ver give 64\rctrlx {0} /u {1} /p {2} /cm 80x1000 /app
                // cmd /c ver.
                String commandAsService = platformType + "\\rctrlx {0} /u {1} /p {2} /cm 80x1000 /app " + input.getCommand() + " " + input.getParams();
                response = wmi.executeCommand(commandAsService);
            }
            else {
                log.debugex("Rctrlx disabled using MID property and will not be executed");
                return null;
            }
        }
        else {
            // A non-null matcher marks a dir command on a shared drive and is passed back to the
            // helper together with the command.
            Matcher m = sharedDriveHelper.isDirCommandOnSharedDrive(input.getCommand());
            if (m != null) {
                try {
                    response = sharedDriveHelper.runDirCommandWithAdditionalFlagsOnSharedDrive(input.getCommand(), m);
                } catch (CategorizedException e) {
                    // Only a CategorizedException triggers the fallback to the plain command over
                    // WMI; any other exception from the helper propagates to the caller.
                    log.debug("Failed to run dir command on shared folder by going to the remote machine hosting the shared drive. Fall back to regular dir command", e);
                    response = wmi.executeCommand(input.getCommand());
                }
            } else {
                response = wmi.executeCommand(input.getCommand());
            }
        }

        // A null response skips validation and is returned as null. A non-null response that fails
        // the regex check becomes a COMMAND_FAILED exception carrying the command with hidden
        // strings, the host name and the raw response.
        if (response != null && !RegexCommandValidationHelper.validate(input.getCommand(), response)) {
            throw new CommandFailureException(ExceptionCode.COMMAND_FAILED, new Object[]{wmi.hideStrings(input.getCommand()), context.getHostName(), "unknown", response});
        }
        return response;
    }

    /**
     * Copies rctrlx into every WMI collector folder where it is missing
     *
     * @param platformType 32 or 64
     */
    private void copyRctrlx(String platformType) {
        try {
            StringSet folders = findWmiCollectorFolders();
            for (String folder : folders) {
                // Collector folders keep the separator that preceded wmi_collector.exe, so a
                // folder ending in bin\ with platform 32 gives bin\32\rctrlx.exe; a file already
                // present is left as it is.
                String targetFilePath = folder + platformType + "\\rctrlx.exe";
                log.debug("Target file path: " + targetFilePath);
                if (!FileUtil.exists(targetFilePath)) {
                    LocalCommandRunner runner = new LocalCommandRunner();
                    runner.executeCommand("cd");
                    log.debug(runner.toString());

                    String sourceFilePath = FileSystem.get().getHomeDir() + "\\work\\uploaded_files\\rctrlx" + platformType + ".exe";
                    log.debug("Source file path: " + sourceFilePath);

                    runner.executeCommand("copy /Y \"" + sourceFilePath + "\" \"" + targetFilePath + "\"");
                    log.debug(runner.toString());
                }
            }
        }
        catch (Exception e) {
            log.debugex("Failed to place rctrlx in the designated folder. " + e.getMessage(), e);
        }
    }

    /**
     * This method finds all folders where wmi_collector is running.
     */
    private StringSet findWmiCollectorFolders() {

        StringSet folders = new StringSet();

        LocalCommandRunner runner = new LocalCommandRunner();
        // Asks wmic for the command line of every running wmi_collector.exe on the MID host. Empty
        // output returns the empty set early, before the home-dir folder below is added.
        runner.executeCommand("wmic process where name='wmi_collector.exe' get CommandLine");
        String wmicResult = runner.getStdout();
        if (StringUtil.nil(wmicResult)) {
            return folders;
        }

        String[] lines = wmicResult.split("\n");
        for (String line : lines) {
            line = line.trim();
            // Keeps only lines that end with wmi_collector.exe and are not the CommandLine header,
            // so command lines with arguments after the executable are skipped. The folder is
            // everything before the executable name.
            if (!(line.contains("CommandLine") || !line.endsWith("wmi_collector.exe"))) {
                String folder = line.substring(0, line.indexOf("wmi_collector.exe"));
                log.debug("Folder of WMI collector found: " + folder);
                folders.add(folder);
            }
        }

        log.debug("Home dir: " + FileSystem.get().getHomeDir());
        // The collector folder under the MID home is added whenever wmic produced output, and the
        // contains check stops it from being added twice.
        String folder = FileSystem.get().getHomeDir() + "\\bin\\sw_wmi\\bin\\";
        if (!folders.contains(folder)) {
            log.debug("Folder of WMI collector found based on home dir: " + folder);
            folders.add(folder);
        }

        return folders;
    }

    /** {@inheritDoc} */
    @Override
    public CommandType<String, ShellCommandArguments> getCommandType() {
        return CommandType.SHELL_COMMAND;
    }


    private String getSalt(WMIProvider wmi, ShellCommandArguments input) {
        // With the provider cache active, the salt is the sum of the command's and params' hash
        // codes, so identical calls get identical salts and overflow simply wraps. Otherwise
        // HashUtils supplies one.
        if (!wmi.isCacheActive()) {
            return HashUtils.getSalt();
        }
        return String.valueOf(input.getCommand().hashCode() + input.getParams().hashCode());
    }

    @SuppressWarnings("unused")
    private String ServiceNowPsExec(WMIProvider wmi, ShellCommandArguments input) {
        log.debugex("Fallback to ServiceNow PSEXEC");

        String salt = getSalt(wmi, input);
        wmi.putFile("psexec.vbs", null);
        String serviceExeFullPath = wmi.putFile("32/ServiceNowPsExec.exe", null);
        wmi.putFile("32/CheckUserRights.exe", null);
        wmi.putFile("ntrights.exe", null);
        String tempDir = serviceExeFullPath.replace("ServiceNowPsExec.exe", "");
        if (input.getCommand().toLowerCase().startsWith("powershell")) {
            wmi.putFile("powershell_executor.exe", null);
        }

        // putting params in a file
        String params = input.getParams().trim();
        if (StringUtil.notNil(params)) {
            if (params.startsWith("\"") && params.endsWith("\"")) {
                params = params.substring(1, params.length() - 1);
            }
            wmi.createTextFile("params" + salt + ".txt", params);
        }

        wmi.executeCommand("cscript psexec.vbs " + salt + " \"" + input.getCommand() + "\" \"" + serviceExeFullPath + '"', true);

        // get the output file result
        String value = wmi.getFile(tempDir + "psexec" + salt + ".txt", null);
        wmi.executeCommand("del psexec" + salt + ".txt");
        if (StringUtil.notNil(input.getParams())) {
            wmi.executeCommand("del params" + salt + ".txt");
        }
        return value;
    }

}
