/*
 * Ties a borrowed SSH session to a data stream: reads pass straight through, and closing the
 * stream also hands the session back to the shared cache.
 */
package com.quavonia.mid.pipeline.streaming;

import com.quavonia.mid.services.SSHSharedSessionCache;
import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SSHSessionInputStream extends FilterInputStream {
    
    private ConnectionWrapper<SNC_SSHSession> fSshSessionWrapper;
    
    public SSHSessionInputStream(ConnectionWrapper<SNC_SSHSession> wrapper, InputStream inputStream) {
        super(inputStream);
        fSshSessionWrapper = wrapper;
    }
    
    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // Runs in finally, so the session goes back to the cache even when closing the
            // underlying stream throws.
            SSHSharedSessionCache.get().returnSession(fSshSessionWrapper);
        }
    }
    
}
