/*
 * SSHSession on a JSch session. A session that failed to connect has no JSch session and only
 * reports its failure status.
 */
package com.draritra.ssh.api;

import com.draritra.ssh.api.jobs.ExecJob;
import com.jcraft.jsch.Session;

import java.io.IOException;

class JschSSHSession implements SSHSession {
    private final Session fSession;
    private final SSHStatus fStatus;
    private final String fStatusMessage;

    JschSSHSession(Session session, SSHStatus status, String statusMessage) {
        fSession = session;
        fStatus = status;
        fStatusMessage = statusMessage;
    }

    @Override
    public SSHStatus getStatus() {
        if (fStatus == SSHStatus.CONNECTED && !fSession.isConnected())
            return SSHStatus.DISCONNECTED;
        return fStatus;
    }

    @Override
    public String getStatusMessage() {
        return getStatus() == SSHStatus.DISCONNECTED ? "Session disconnected" : fStatusMessage;
    }

    @Override
    public ExecJob getExecJob(String password, String passwordPrompt, String badPasswordText) {
        return new ExecJob(fSession, password, passwordPrompt, badPasswordText);
    }

    @Override
    public SCPClient getSCPClient() {
        return new JschSCPClient(fSession);
    }

    @Override
    public SFTPClient getSFTPClient() throws IOException {
        return new JschSFTPClient(fSession);
    }

    @Override
    public void close() {
        if (fSession != null)
            fSession.disconnect();
    }
}
