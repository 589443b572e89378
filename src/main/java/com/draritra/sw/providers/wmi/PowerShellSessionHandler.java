/*
 * Holds the PowerShell session a WMI provider uses for one target: made by
 * PowerShellCommandSessionFactory on initSession, used by execute, and closed on closeSession.
 */
package com.draritra.sw.providers.wmi;

import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.quavonia.mid.win.powershell.api.APowershellSession;
import com.quavonia.mid.win.powershell.api.PowerShellSessionPoolKey;
import com.quavonia.mid.win.powershell.api.commands.GenericCommand;

import java.util.HashMap;
import java.util.Map;

public class PowerShellSessionHandler {

    private PowerShellSessionPoolKey key;
    private ConnectionWrapper<APowershellSession> connection;

    public void initSession(String host, String credAffinity, long timeout) {
        if (isActive())
            return;
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", host);
        params.put("credential_id", credAffinity);
        key = new PowerShellSessionPoolKey(params);
        try {
            connection = new PowerShellCommandSessionFactory(CredentialsProviderFactory.getCredentialsProvider()).getConnection(key);
        } catch (Exception e) {
            connection = null;
            throw new CommandFailureException(e, ExceptionCode.EXEC_COMMAND_USING_POWERSHELL_FAILED, host, e.getMessage());
        }
    }

    public String execute(String command, long timeout) {
        if (!isActive())
            throw new CommandFailureException(ExceptionCode.EXEC_COMMAND_USING_POWERSHELL_FAILED, key == null ? null : key.getTarget(),
                    "no active PowerShell session");
        try {
            return connection.getConnection().execute(new GenericCommand(command));
        } catch (Exception e) {
            throw new CommandFailureException(e, ExceptionCode.EXEC_COMMAND_USING_POWERSHELL_FAILED, key.getTarget(), e.getMessage());
        }
    }

    public boolean isActive() {
        return connection != null && connection.getConnection() != null && connection.getConnection().isActive();
    }

    public boolean isRemote() {
        return connection instanceof PowerShellCommandWrapper && ((PowerShellCommandWrapper) connection).isRemote();
    }

    public boolean isUseCred() {
        return connection instanceof PowerShellCommandWrapper && ((PowerShellCommandWrapper) connection).isUseCred();
    }

    public void closeSession(long timeout) {
        if (connection != null)
            connection.getConnection().close();
        connection = null;
    }
}
