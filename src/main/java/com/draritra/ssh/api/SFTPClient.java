/*
 * SFTP operations over one SSH session.
 */
package com.draritra.ssh.api;

import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;

import java.io.IOException;
import java.util.List;

public interface SFTPClient {

    /** Entries of a remote directory, "." and ".." included as the server lists them. */
    List<RemoteFileInfo> listDir(String path) throws IOException;

    /** Applies the attributes that are set in attributes to the remote path. */
    void setStats(String path, FileAttributes attributes) throws IOException;

    void close();
}
