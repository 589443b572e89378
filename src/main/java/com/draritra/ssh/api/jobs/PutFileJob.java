/*
 * SCP upload of one file: runs "scp -t" on an exec channel and sends the file header, then the
 * caller writes exactly the announced number of bytes into the stream; close sends the end mark,
 * checks the remote acknowledgement and closes the channel. Also holds the SCP acknowledgement
 * and path quoting helpers used by downloads.
 */
package com.draritra.ssh.api.jobs;

import com.draritra.ssh.api.SSHEngine;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class PutFileJob {

    private PutFileJob() {
    }

    /** Opens the upload of remotePath with the given length and permission bits. */
    public static SNCOutputStream open(Session session, String remotePath, long length, int mode) throws IOException {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) SSHEngine.openChannel(session, "exec");
            channel.setCommand("scp -t " + quote(remotePath));
            OutputStream out = channel.getOutputStream();
            InputStream in = channel.getInputStream();
            channel.connect();
            readAck(in);
            String name = remotePath.substring(remotePath.lastIndexOf('/') + 1);
            String header = String.format("C%04o %d %s\n", mode & 07777, length, name);
            out.write(header.getBytes(StandardCharsets.UTF_8));
            out.flush();
            readAck(in);
            return new SNCOutputStream(channel, in, out, length);
        } catch (JSchException | IOException e) {
            SSHEngine.closeChannel(channel);
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
    }

    /** Reads one SCP acknowledgement; a warning or error reply becomes an IOException. */
    public static void readAck(InputStream in) throws IOException {
        int b = in.read();
        if (b == 0)
            return;
        if (b < 0)
            throw new IOException("SCP: connection closed by remote side");
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
            msg.write(c);
        throw new IOException("SCP: " + new String(msg.toByteArray(), StandardCharsets.UTF_8));
    }

    /** Quotes a path for the remote shell. */
    public static String quote(String path) {
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /** The stream of one upload; it must receive exactly the announced length. */
    public static class SNCOutputStream extends com.draritra.ssh.api.jobs.SNCOutputStream {
        private final ChannelExec fChannel;
        private final InputStream fIn;
        private final OutputStream fOut;
        private final long fLength;
        private long fWritten;
        private boolean fClosed;

        SNCOutputStream(ChannelExec channel, InputStream in, OutputStream out, long length) {
            fChannel = channel;
            fIn = in;
            fOut = out;
            fLength = length;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (fWritten + len > fLength)
                throw new IOException("SCP: more data written than the announced " + fLength + " bytes");
            fOut.write(b, off, len);
            fWritten += len;
        }

        @Override
        public void flush() throws IOException {
            fOut.flush();
        }

        @Override
        public void close() throws IOException {
            if (fClosed)
                return;
            fClosed = true;
            try {
                if (fWritten != fLength)
                    throw new IOException("SCP: " + fWritten + " bytes written of the announced " + fLength);
                fOut.write(0);
                fOut.flush();
                readAck(fIn);
            } finally {
                SSHEngine.closeChannel(fChannel);
            }
        }
    }
}
