/*
 * Runs one SFTP operation: borrows a session for the command's parameters from the shared SSH
 * session cache, opens an SFTP client on it, lets the subclass do its work and gives client and
 * session back afterwards. I/O failures come back as AutomationIOException.
 */
package com.quavonia.mid.pipeline.command;

import com.quavonia.mid.services.SSHSharedSessionCache;
import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.ConfigParameters;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.ssh.api.SFTPClient;

import java.io.IOException;

public abstract class ASftpExecutor {

    protected final ConfigParameters fParameters;

    protected ASftpExecutor(ConfigParameters parameters) {
        fParameters = parameters;
    }

    protected abstract String executeCommand(SFTPClient client) throws CommandException, AutomationIOException,
            AutomationAuthenticationException, UnknownException, IOException;

    public String execute() throws CommandException, AutomationIOException, AutomationAuthenticationException, UnknownException {
        ConnectionWrapper<SNC_SSHSession> session = SSHSharedSessionCache.get().borrowSession(fParameters);
        SFTPClient client = null;
        try {
            client = session.getConnection().getSession().getSFTPClient();
            return executeCommand(client);
        } catch (IOException e) {
            throw new AutomationIOException("SFTP operation failed: " + e.getMessage(), e);
        } finally {
            if (client != null)
                client.close();
            SSHSharedSessionCache.get().returnSession(session);
        }
    }
}
