/*
 * One authenticated SSH connection. Exec jobs, SCP transfers and SFTP channels are opened on it;
 * getStatus tells whether the connection is usable and getStatusMessage why not. Sessions are made
 * by SSHEngine.connect.
 */
package com.draritra.ssh.api;

import com.draritra.ssh.api.jobs.ExecJob;

import java.io.IOException;

public interface SSHSession {

    SSHStatus getStatus();

    String getStatusMessage();

    /**
     * An exec job that answers the given password prompt with the password; after the bad password
     * text has been seen it stops answering.
     */
    ExecJob getExecJob(String password, String passwordPrompt, String badPasswordText);

    SCPClient getSCPClient();

    SFTPClient getSFTPClient() throws IOException;

    void close();
}
