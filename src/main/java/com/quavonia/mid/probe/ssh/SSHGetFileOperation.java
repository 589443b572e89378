/*
 * Copies a file, or every file under a directory, from the SSH host into a local directory over
 * the operation's client: files are listed with find, read base64-encoded through shell commands
 * and decoded locally. A directory keeps its relative layout under the local destination; a single
 * file is stored under its own name.
 */
package com.quavonia.mid.probe.ssh;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class SSHGetFileOperation extends ASSHOperation {
    private File fDest;
    private String fSrcPath;
    private boolean fIsDirectory;

    public SSHGetFileOperation(SSHConfig config) {
        super(config);
    }

    public void setDest(File dest) { fDest = dest; }
    public void setSrcPath(String srcPath) { fSrcPath = srcPath; }
    public void setIsDirectory(boolean isDirectory) { fIsDirectory = isDirectory; }

    @Override
    protected boolean operation() throws IOException {
        String src = fSrcPath.endsWith("/") && fSrcPath.length() > 1 ? fSrcPath.substring(0, fSrcPath.length() - 1) : fSrcPath;
        if (!fIsDirectory) {
            String name = src.substring(src.lastIndexOf('/') + 1);
            return fetch(src, new File(fDest, name));
        }
        String list = fConnection.getClient().executeCommand("find " + SSHPutFileOperation.quote(src) + " -type f");
        if (!isOperationOK())
            return false;
        for (String path : list.split("\r?\n")) {
            path = path.trim();
            if (path.isEmpty() || !path.startsWith(src))
                continue;
            if (!fetch(path, new File(fDest, path.substring(src.length()))))
                return false;
        }
        return true;
    }

    private boolean fetch(String remotePath, File localFile) throws IOException {
        debug("Copying " + remotePath + " to " + localFile);
        String data = fConnection.getClient().executeCommand("base64 " + SSHPutFileOperation.quote(remotePath));
        if (!isOperationOK())
            return false;
        FileUtils.writeByteArrayToFile(localFile, Base64.decodeBase64(data == null ? "" : data.replaceAll("\\s", "")));
        return true;
    }
}
