/*
 * Copies one local file to a path on the SSH host over the operation's client: the content is
 * sent base64-encoded in chunks through shell commands (printf | base64 -d) and written to the
 * destination, whose parent directory is created first when a directory tree is being copied.
 */
package com.quavonia.mid.probe.ssh;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class SSHPutFileOperation extends ASSHOperation {
    /** Base64 characters sent per command, well below common command-line limits. */
    static final int CHUNK = 32768;

    private File fSource;
    private String fDestPath;
    private boolean fIsDirectory;

    public SSHPutFileOperation(SSHConfig config) {
        super(config);
    }

    public SSHPutFileOperation(ASSHOperation op) {
        super(op);
    }

    public File getSource() { return fSource; }
    public void setSource(File source) { fSource = source; }
    public String getDestPath() { return fDestPath; }
    public void setDestPath(String destPath) { fDestPath = destPath; }
    public void setIsDirectory(boolean isDirectory) { fIsDirectory = isDirectory; }

    static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    @Override
    protected boolean operation() throws IOException {
        String dest = quote(fDestPath);
        int slash = fDestPath.lastIndexOf('/');
        if (fIsDirectory && slash > 0) {
            fConnection.getClient().executeCommand("mkdir -p " + quote(fDestPath.substring(0, slash)));
            if (!isOperationOK())
                return false;
        }
        String data = Base64.encodeBase64String(FileUtils.readFileToByteArray(fSource));
        debug("Copying " + fSource + " to " + fDestPath);
        fConnection.getClient().executeCommand(": > " + dest);
        if (!isOperationOK())
            return false;
        for (int i = 0; i < data.length(); i += CHUNK) {
            String chunk = data.substring(i, Math.min(data.length(), i + CHUNK));
            fConnection.getClient().executeCommand("printf '%s' '" + chunk + "' | base64 -d >> " + dest);
            if (!isOperationOK())
                return false;
        }
        return true;
    }
}
