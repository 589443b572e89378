/*
 * Runs a command string on the local machine through Powershell. A WMI provider is created from
 * DiscoveryProviderFactory for the loopback address, and the command is handed to it. The context,
 * superUser, mode and params arguments are not used.
 */
package com.draritra.sw.commands;

import com.glide.util.SystemUtil;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.kb.lang.commands.ExecutionMode;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.providers.DiscoveryProviderFactory;
import com.draritra.sw.providers.WMIProvider;

public class LocalCommandUsingPowershell implements RunCommand {

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final DiscoLog fLogger = DiscoLog.getLogger(LocalCommandUsingPowershell.class);

    /**
     * Executes the given command on the local machine through Powershell, using a WMI provider
     * bound to the loopback address.
     */
    @Override
    public String exec(ExecutionContext ctx, boolean superUser, String commandStr, ExecutionMode mode, String params) {
        // On a non-Windows host this logs at debug level and returns null without making the
        // WMI call.
        if (!SystemUtil.isWindows()) {
            fLogger.debug("Can't run command using Powershell on non Windows MID");
            return null;
        }
        DiscoveryProviderFactory providerFactory = new DiscoveryProviderFactory();
        WMIProvider wmi = (WMIProvider) providerFactory.create(ProviderType.WMI, null, "127.0.0.1", null);
        // The host is set again on the provider after creation, so it targets the loopback
        // address.
        wmi.setHost("127.0.0.1");
        fLogger.debug("Executing local command using powershell");
        String result = wmi.executeCommandUsingPowershell(commandStr);
        // A null result is returned without logging.
        if (result != null) {
            fLogger.debugex(fLogger.buildCommandResultMessage(result));
        }
        return result;
    }
}
