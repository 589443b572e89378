/*
 * SCP file transfer over one SSH session: streaming get and put of single files, and copies
 * between local files and remote paths.
 */
package com.draritra.ssh.api;

import com.draritra.ssh.api.jobs.PutFileJob;
import com.draritra.ssh.api.jobs.SNCInputStream;

import java.io.IOException;

public interface SCPClient {

    /** Streams one remote file; the stream also exposes the file's mode. */
    SNCInputStream get(String remotePath) throws IOException;

    /**
     * Copies a remote path into a local directory: one file when singleFile, otherwise the remote
     * directory recursively (created under localDir with its own name).
     */
    void get(String localDir, String remotePath, boolean singleFile) throws IOException;

    /** Copies one local file to the remote path. */
    void put(String localPath, String remotePath) throws IOException;

    /** Opens a remote file of exactly length bytes for writing, with mode 0644. */
    PutFileJob.SNCOutputStream put(String remotePath, long length) throws IOException;

    /** Opens a remote file of exactly length bytes for writing, with the given mode. */
    PutFileJob.SNCOutputStream put(String remotePath, long length, int mode) throws IOException;
}
