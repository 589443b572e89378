/*
 * Runs one command on an exec channel and collects its stdout, stderr and exit status. While the
 * command runs, a password prompt appearing on either stream is answered with the password and
 * removed from the output; once the bad password text shows up the job stops answering and closes
 * the command's stdin, so a rejected password ends the command instead of hanging it. Every call
 * returns the job's new status; getStatusDescription says what went wrong.
 */
package com.draritra.ssh.api.jobs;

import com.draritra.ssh.api.SSHEngine;
import com.draritra.ssh.api.TerminalInfo;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ExecJob implements AutoCloseable {
    private final Session fSession;
    private final String fPassword;
    private final String fPrompt;
    private final String fBadPasswordText;

    private ChannelExec fChannel;
    private long fChannelTimeoutMS = -1;
    private JobStatus fStatus = JobStatus.NEW;
    private String fStatusDescription = "";
    private String fStdOut;
    private String fStdErr;
    private int fExitStatus = -1;

    public ExecJob(Session session, String password, String passwordPrompt, String badPasswordText) {
        fSession = session;
        fPassword = password;
        fPrompt = passwordPrompt;
        fBadPasswordText = badPasswordText;
    }

    public void setChannelTimeoutMS(long timeoutMS) {
        fChannelTimeoutMS = timeoutMS;
    }

    public JobStatus open() {
        if (fSession == null || !fSession.isConnected())
            return fail(JobStatus.OPEN_FAILED, "SSH session is not connected");
        try {
            fChannel = (ChannelExec) SSHEngine.openChannel(fSession, "exec");
            return fStatus = JobStatus.OPENED;
        } catch (JSchException e) {
            return fail(JobStatus.OPEN_FAILED, e.getMessage());
        }
    }

    /** Requests a pseudo-terminal; the request goes out with the command. */
    public JobStatus getPseudoTerminal(TerminalInfo info) {
        if (fChannel == null)
            return fail(JobStatus.TERMINAL_FAILED, "Job is not open");
        fChannel.setPty(true);
        fChannel.setPtyType(info.getType(), info.getWidth(), info.getHeight(), 0, 0);
        fChannel.setTerminalMode(info.getModes());
        return fStatus = JobStatus.TERMINAL_OBTAINED;
    }

    public JobStatus execute(String command) {
        return execute(command, -1);
    }

    /** Runs the command and waits for it to end, or at most timeoutMS when that is positive. */
    public JobStatus execute(String command, long timeoutMS) {
        if (fChannel == null)
            return fail(JobStatus.FAILED, "Job is not open");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try {
            fChannel.setCommand(command);
            InputStream stdout = fChannel.getInputStream();
            InputStream stderr = fChannel.getErrStream();
            OutputStream stdin = fChannel.getOutputStream();
            fChannel.connect(fChannelTimeoutMS > 0 ? (int) fChannelTimeoutMS : 0);
            long deadline = timeoutMS > 0 ? System.currentTimeMillis() + timeoutMS : Long.MAX_VALUE;
            boolean answering = fPassword != null && fPrompt != null && !fPrompt.isEmpty();
            boolean answered = false;
            byte[] buf = new byte[8192];
            while (true) {
                boolean read = drain(stdout, out, buf) | drain(stderr, err, buf);
                if (answering) {
                    if (answered && fBadPasswordText != null
                            && (contains(out, fBadPasswordText) || contains(err, fBadPasswordText))) {
                        answering = false;
                        stdin.close();
                    } else if (removePrompt(out) | removePrompt(err)) {
                        stdin.write((fPassword + "\n").getBytes(StandardCharsets.UTF_8));
                        stdin.flush();
                        answered = true;
                    }
                }
                if (!read && fChannel.isClosed() && stdout.available() <= 0 && stderr.available() <= 0)
                    break;
                if (System.currentTimeMillis() > deadline) {
                    collect(out, err);
                    return fail(JobStatus.TIMED_OUT, "Command timed out after " + timeoutMS + " ms");
                }
                if (!read)
                    Thread.sleep(10);
            }
            collect(out, err);
            fExitStatus = fChannel.getExitStatus();
            return fStatus = JobStatus.FINISHED;
        } catch (JSchException | IOException e) {
            collect(out, err);
            return fail(JobStatus.FAILED, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            collect(out, err);
            return fail(JobStatus.FAILED, "Interrupted");
        }
    }

    private static boolean drain(InputStream in, ByteArrayOutputStream to, byte[] buf) throws IOException {
        boolean read = false;
        while (in.available() > 0) {
            int n = in.read(buf, 0, buf.length);
            if (n < 0)
                break;
            to.write(buf, 0, n);
            read = true;
        }
        return read;
    }

    private static boolean contains(ByteArrayOutputStream out, String text) {
        return new String(out.toByteArray(), StandardCharsets.UTF_8).contains(text);
    }

    /** Cuts every password prompt out of the buffer; true when there was one. */
    private boolean removePrompt(ByteArrayOutputStream out) {
        String s = new String(out.toByteArray(), StandardCharsets.UTF_8);
        if (!s.contains(fPrompt))
            return false;
        byte[] rest = s.replace(fPrompt, "").getBytes(StandardCharsets.UTF_8);
        out.reset();
        out.write(rest, 0, rest.length);
        return true;
    }

    private void collect(ByteArrayOutputStream out, ByteArrayOutputStream err) {
        fStdOut = new String(out.toByteArray(), StandardCharsets.UTF_8);
        fStdErr = new String(err.toByteArray(), StandardCharsets.UTF_8);
    }

    private JobStatus fail(JobStatus status, String description) {
        fStatusDescription = description;
        return fStatus = status;
    }

    public String getStdOut() {
        return fStdOut;
    }

    public String getStdErr() {
        return fStdErr;
    }

    public int getExitStatus() {
        return fExitStatus;
    }

    public JobStatus getStatus() {
        return fStatus;
    }

    public String getStatusDescription() {
        return fStatusDescription;
    }

    @Override
    public void close() {
        SSHEngine.closeChannel(fChannel);
        fChannel = null;
        fStatus = JobStatus.CLOSED;
    }
}
