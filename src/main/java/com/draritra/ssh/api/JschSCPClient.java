/*
 * SCPClient on a JSch session. Downloads run "scp -f" (with -r for directories) on an exec channel
 * and follow the SCP record protocol; uploads go through PutFileJob.
 */
package com.draritra.ssh.api;

import com.draritra.ssh.api.jobs.PutFileJob;
import com.draritra.ssh.api.jobs.SNCInputStream;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class JschSCPClient implements SCPClient {
    private static final int DEFAULT_MODE = 0644;

    private final Session fSession;

    JschSCPClient(Session session) {
        fSession = session;
    }

    @Override
    public SNCInputStream get(String remotePath) throws IOException {
        ChannelExec channel = openSource("scp -f " + PutFileJob.quote(remotePath));
        try {
            InputStream in = channel.getInputStream();
            OutputStream out = channel.getOutputStream();
            ack(out);
            String[] header = nextRecord(in, out);
            if (header == null || header[0].charAt(0) != 'C')
                throw new IOException("SCP: " + remotePath + " is not a regular file");
            ack(out);
            return new ScpInputStream(channel, in, out, Long.parseLong(header[1]), Integer.parseInt(header[0].substring(1), 8));
        } catch (IOException | RuntimeException e) {
            SSHEngine.closeChannel(channel);
            throw e;
        }
    }

    @Override
    public void get(String localDir, String remotePath, boolean singleFile) throws IOException {
        ChannelExec channel = openSource("scp " + (singleFile ? "" : "-r ") + "-f " + PutFileJob.quote(remotePath));
        try {
            InputStream in = channel.getInputStream();
            OutputStream out = channel.getOutputStream();
            ack(out);
            File dir = new File(localDir);
            byte[] buf = new byte[32768];
            for (String[] rec = nextRecord(in, out); rec != null; rec = nextRecord(in, out)) {
                char type = rec[0].charAt(0);
                if (type == 'E') {
                    dir = dir.getParentFile();
                } else if (type == 'D') {
                    dir = new File(dir, safeName(rec[2]));
                    if (!dir.isDirectory() && !dir.mkdirs())
                        throw new IOException("Cannot create directory " + dir);
                } else {
                    long left = Long.parseLong(rec[1]);
                    ack(out);
                    try (OutputStream file = new FileOutputStream(new File(dir, safeName(rec[2])))) {
                        while (left > 0) {
                            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                            if (n < 0)
                                throw new IOException("SCP: connection closed during transfer");
                            file.write(buf, 0, n);
                            left -= n;
                        }
                    }
                    PutFileJob.readAck(in);
                }
                ack(out);
            }
        } finally {
            SSHEngine.closeChannel(channel);
        }
    }

    @Override
    public void put(String localPath, String remotePath) throws IOException {
        File file = new File(localPath);
        try (InputStream in = new FileInputStream(file);
                OutputStream out = put(remotePath, file.length())) {
            byte[] buf = new byte[32768];
            for (int n = in.read(buf); n >= 0; n = in.read(buf))
                out.write(buf, 0, n);
        }
    }

    @Override
    public PutFileJob.SNCOutputStream put(String remotePath, long length) throws IOException {
        return put(remotePath, length, DEFAULT_MODE);
    }

    @Override
    public PutFileJob.SNCOutputStream put(String remotePath, long length, int mode) throws IOException {
        return PutFileJob.open(fSession, remotePath, length, mode);
    }

    private ChannelExec openSource(String command) throws IOException {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) SSHEngine.openChannel(fSession, "exec");
            channel.setCommand(command);
            channel.connect();
            return channel;
        } catch (JSchException e) {
            SSHEngine.closeChannel(channel);
            throw new IOException(e.getMessage(), e);
        }
    }

    private static void ack(OutputStream out) throws IOException {
        out.write(0);
        out.flush();
    }

    private static String safeName(String name) throws IOException {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
                || name.indexOf(File.separatorChar) >= 0)
            throw new IOException("SCP: invalid name " + name);
        return name;
    }

    /**
     * Reads the next C/D/E record as {type+mode, size, name}; time records are acknowledged and
     * skipped. Null at the end of the transfer; an error record throws.
     */
    private static String[] nextRecord(InputStream in, OutputStream out) throws IOException {
        while (true) {
            int type = in.read();
            if (type < 0)
                return null;
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
                line.write(c);
            String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
            if (type == 1 || type == 2)
                throw new IOException("SCP: " + text);
            if (type == 'T') {
                ack(out);
                continue;
            }
            if (type == 'E')
                return new String[] { "E" };
            String[] parts = text.split(" ", 3);
            if ((type != 'C' && type != 'D') || parts.length < 3)
                throw new IOException("SCP: unexpected reply " + (char) type + text);
            return new String[] { (char) type + parts[0], parts[1], parts[2] };
        }
    }

    /** The content of one downloaded file; close finishes the protocol and the channel. */
    private static final class ScpInputStream extends SNCInputStream implements SNCInputStream.IHasFileInfo {
        private final ChannelExec fChannel;
        private final InputStream fIn;
        private final OutputStream fOut;
        private final FileInfo fInfo;
        private long fLeft;
        private boolean fClosed;

        ScpInputStream(ChannelExec channel, InputStream in, OutputStream out, long size, int mode) {
            fChannel = channel;
            fIn = in;
            fOut = out;
            fLeft = size;
            fInfo = new FileInfo(mode);
        }

        @Override
        public FileInfo getFileInfo() {
            return fInfo;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (fLeft <= 0)
                return -1;
            int n = fIn.read(b, off, (int) Math.min(len, fLeft));
            if (n < 0)
                throw new IOException("SCP: connection closed during transfer");
            fLeft -= n;
            if (fLeft == 0) {
                PutFileJob.readAck(fIn);
                ack(fOut);
            }
            return n;
        }

        @Override
        public void close() {
            if (!fClosed) {
                fClosed = true;
                SSHEngine.closeChannel(fChannel);
            }
        }
    }
}
