/*
 * Output stream of an SSH transfer that also takes whole ByteBuffers.
 */
package com.draritra.ssh.api.jobs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public abstract class SNCOutputStream extends OutputStream {

    /** Writes the buffer's remaining bytes; the buffer's position is left unchanged. */
    public void write(ByteBuffer buffer) throws IOException {
        ByteBuffer b = buffer.duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        write(bytes, 0, bytes.length);
    }
}
