/*
 * Ties a borrowed SSH session to an output stream: writes pass straight through, and closing the
 * stream also hands the session back to the shared cache.
 */
package com.quavonia.mid.pipeline.streaming;

import com.quavonia.mid.services.SSHSharedSessionCache;
import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SSHSessionOutputStream extends FilterOutputStream {

    private final ConnectionWrapper<SNC_SSHSession> fSshSessionWrapper;

    public SSHSessionOutputStream(OutputStream outputStream, ConnectionWrapper<SNC_SSHSession> wrapper) {
        super(outputStream);
        fSshSessionWrapper = wrapper;
    }

    /** Writes the whole array at once instead of FilterOutputStream's byte-by-byte copy. */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            SSHSharedSessionCache.get().returnSession(fSshSessionWrapper);
        }
    }
}
