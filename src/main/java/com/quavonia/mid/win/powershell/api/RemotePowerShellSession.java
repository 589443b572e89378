/*
 * PowerShell session on a remote Windows host over WinRM: the console runs on the MID host and
 * opens a PSSession to the target with the tested credential. setWinRMConfig hands the MID's WinRM
 * settings (the remote port) to a callback, e.g. to export them as environment variables for
 * scripts.
 */
package com.quavonia.mid.win.powershell.api;

import com.quavonia.mid.services.Config;
import com.quavonia.mid.win.powershell.api.commands.GenericCommand;
import com.quavonia.mid.win.powershell.api.cred.ACredentialTestMethod;
import com.quavonia.mid.win.powershell.api.cred.WinRMCredentialTestMethod;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.commons.MIDConfigParameter;

public class RemotePowerShellSession extends APowershellSession {
    private static final String SESSION_TYPE = "winrm";

    /** Receives one WinRM setting. */
    public interface WinRMConfigConsumer {
        void accept(String name, String value) throws AutomationIOException, CommandException;
    }

    public RemotePowerShellSession(String host) throws AuthenticationFailedException, AutomationIOException, CommandException {
        super(host);
        setActive(true);
    }

    /** Passes each configured WinRM setting (WinRMPort) to the consumer. */
    public static void setWinRMConfig(WinRMConfigConsumer consumer) throws AutomationIOException, CommandException {
        String port = Config.get().getProperty(MIDConfigParameter.POWERSHELL_API_WINRM_REMOTE_PORT);
        if (port != null && !port.trim().isEmpty())
            consumer.accept("WinRMPort", port.trim());
    }

    @Override
    protected void init() throws AutomationIOException, AuthenticationFailedException, CommandException {
        execute(new GenericCommand("$session = New-PSSession -ComputerName $computer -Credential $cred"));
    }

    @Override
    public void close() {
        try {
            execute(new GenericCommand("if ($session) { Remove-PSSession $session }"));
        } catch (Exception e) {
            // the console may already be gone
        } finally {
            super.close();
        }
    }

    @Override
    protected ACredentialTestMethod getCredentialTestMethod() {
        return new WinRMCredentialTestMethod();
    }

    @Override
    protected String getSessionType() {
        return SESSION_TYPE;
    }
}
