/*
 * Runs a Powershell script on the local machine. exec ignores everything but the command string,
 * removes its first word, and passes the rest as a script to a WMI provider bound to the loopback
 * address, with an empty parameter map.
 */
package com.draritra.sw.commands;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.kb.lang.commands.ExecutionMode;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.providers.DiscoveryProviderFactory;
import com.draritra.sw.providers.WMIProvider;

import java.util.HashMap;

public class LocalPowershellCommand implements RunCommand {

    private static DiscoLog fLogger = DiscoLog.getLogger(LocalPowershellCommand.class);

    @Override
    public String exec(ExecutionContext ctx, boolean superUser, String commandStr,
                       ExecutionMode mode, String params) {
        return exeuctePowershell(commandStr);
    }

    private String exeuctePowershell(String command) {

        fLogger.debug("Executing local powershell command using probe. Command: " + command);

        DiscoveryProviderFactory providerFactory = new DiscoveryProviderFactory();
        WMIProvider wmi = (WMIProvider) providerFactory.create(ProviderType.WMI, null, "127.0.0.1", null);
        wmi.setHost("127.0.0.1");

        // drop the first word of the command, the rest is the script
        int firstWordLength = command.indexOf(' ');
        // The substring starts at the space itself, so "powershell Get-Date" becomes " Get-Date"
        // with a leading space. A command with no space makes indexOf return -1, and the script
        // is then empty.
        String script = firstWordLength < 0 ? "" : command.substring(firstWordLength);

        // The empty map means the script is run with no parameters.
        String result = wmi.executePowershellScript(script, new HashMap<>());
        if (result != null) {
            fLogger.debugex(fLogger.buildCommandResultMessage(result));
        }

        return result;
    }
}
