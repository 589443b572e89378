/*
 * Runs plain PowerShell statements on a session.
 */
package com.draritra.sw.providers.wmi;

import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.quavonia.mid.win.powershell.api.APowershellSession;
import com.quavonia.mid.win.powershell.api.commands.GenericCommand;

public class PowerShellCommandExecutor {

    private final APowershellSession session;

    public PowerShellCommandExecutor(APowershellSession session) {
        this.session = session;
    }

    public String executeSimple(String statement) throws CommandException, AutomationIOException {
        return session.execute(new GenericCommand(statement));
    }
}
