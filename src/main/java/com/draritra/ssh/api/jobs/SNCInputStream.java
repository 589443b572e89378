/*
 * Input stream of an SSH transfer that can also be read a buffer at a time. Streams that know the
 * remote file's attributes implement IHasFileInfo.
 */
package com.draritra.ssh.api.jobs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public abstract class SNCInputStream extends InputStream {
    private static final int BUFFER_SIZE = 32768;

    /** The next bytes, in a buffer ready to read (limit = byte count), or null at end of stream. */
    public ByteBuffer readByteBuffer() throws IOException {
        byte[] bytes = new byte[BUFFER_SIZE];
        int n = read(bytes, 0, bytes.length);
        return n < 0 ? null : ByteBuffer.wrap(bytes, 0, n);
    }

    public interface IHasFileInfo {
        FileInfo getFileInfo();
    }

    /** Attributes of a transferred file. */
    public static class FileInfo {
        private final int fMode;

        public FileInfo(int mode) {
            fMode = mode;
        }

        /** Permission bits, e.g. 0644. */
        public int getMode() {
            return fMode;
        }
    }
}
