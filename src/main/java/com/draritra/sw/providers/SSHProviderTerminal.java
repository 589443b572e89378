/*
 * SSH provider on JSch. The session is opened on first use with the first credential that
 * authenticates (password or private key). Each command runs in its own exec channel; elevated
 * commands run as is for root and through the privileged command (sudo by default, with the
 * password on stdin) otherwise.
 */
package com.draritra.sw.providers;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.ssh.api.SSHEngine;
import com.draritra.sw.commands.CommandStatusValidator;
import com.draritra.sw.exception.AuthenticationFailureException;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ConfigurationException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.log.DiscoLog;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SSHProviderTerminal extends DiscoveryProviderImpl implements SSHProvider {

    private static final DiscoLog log = DiscoLog.getLogger(SSHProviderTerminal.class);
    private static final int DEFAULT_PORT = 22;
    private static final int COMMAND_TIMEOUT_MS = 300000;

    private Session session;
    private Credential sessionCred;
    private ChannelExec lastChannel;
    private final ByteArrayOutputStream lastOutput = new ByteArrayOutputStream();
    private boolean useSncssh;
    private String privCommand = "sudo";
    private Boolean root;

    public SSHProviderTerminal() {
        port = DEFAULT_PORT;
        timeout = 30000;
    }

    @Override
    public void setPortAffinity(String portAffinity) {
        super.setPortAffinity(portAffinity);
        if (portAffinity != null && portAffinity.trim().matches("\\d+"))
            port = Integer.parseInt(portAffinity.trim());
    }

    private Session session() {
        if (session != null && session.isConnected())
            return session;
        if (host == null || host.isEmpty())
            throw new ConfigurationException(ExceptionCode.MISSING_HOST_NAME);
        String lastError = null;
        for (Credential cred : getCredentialsToTry()) {
            try {
                JSch jsch = new JSch();
                if (cred.getKey() != null && !cred.getKey().isEmpty())
                    jsch.addIdentity(cred.getUsername() + "@" + host, cred.getKey().getBytes(StandardCharsets.UTF_8), null,
                            cred.getPassPhrase() == null ? null : cred.getPassPhrase().getBytes(StandardCharsets.UTF_8));
                Session s = jsch.getSession(cred.getUsername(), host, port);
                if (cred.getPassword() != null)
                    s.setPassword(cred.getPassword());
                SSHEngine.checkHostKeys(jsch, s);
                s.connect(timeout);
                session = s;
                sessionCred = cred;
                successCred = cred;
                root = null;
                state = states.ACTIVE;
                return s;
            } catch (JSchException e) {
                lastError = e.getMessage();
                log.debug("SSH login to " + host + " as " + cred.getUsername() + " failed: " + lastError);
            }
        }
        state = states.FAIL;
        throw new AuthenticationFailureException(ExceptionCode.CONNECTIVITY_OR_CREDENTIALS_FAILURE, host, lastError);
    }

    private ChannelExec open(String command, boolean pty) throws JSchException {
        ChannelExec ch = (ChannelExec) session().openChannel("exec");
        ch.setCommand(command);
        ch.setPty(pty);
        return ch;
    }

    private String run(String command, String stdin, CommandStatusValidator validator) {
        ChannelExec ch = null;
        try {
            ch = open(command, false);
            ch.setErrStream(new ByteArrayOutputStream());
            InputStream out = ch.getInputStream();
            OutputStream in = ch.getOutputStream();
            ch.connect(timeout);
            if (stdin != null) {
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
                in.flush();
            }
            in.close();
            String result = readAll(out, ch);
            if (validator != null && !validator.isValid(ch.getExitStatus()))
                throw new CommandFailureException(ExceptionCode.COMMAND_FAILED, host, command, "exit status " + ch.getExitStatus());
            return result;
        } catch (JSchException | IOException e) {
            throw new CommandFailureException(e, ExceptionCode.COMMAND_FAILED, host, command, e.getMessage());
        } finally {
            if (ch != null)
                ch.disconnect();
        }
    }

    private static String readAll(InputStream out, ChannelExec ch) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long end = System.currentTimeMillis() + COMMAND_TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            while (out.available() > 0) {
                int n = out.read(buf);
                if (n < 0)
                    break;
                bos.write(buf, 0, n);
            }
            if (ch.isClosed() && out.available() == 0)
                break;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private String elevate(String command) {
        if (isRoot())
            return command;
        return privCommand + " -S -p '' sh -c '" + command.replace("'", "'\\''") + "'";
    }

    private String password() {
        session();
        return sessionCred == null || sessionCred.getPassword() == null ? "" : sessionCred.getPassword() + "\n";
    }

    @Override
    public String execCommand(String command) {
        return run(command, null, null);
    }

    @Override
    public String execCommand(String command, CommandValidator validator) {
        String response = run(command, null, null);
        if (validator != null && !validator.validate(command, response, null, privCommand))
            throw new CommandFailureException(ExceptionCode.COMMAND_FAILED, host, command, response);
        return response;
    }

    @Override
    public String execSuperUser(String command) {
        return execSuperUser(command, null);
    }

    @Override
    public String execSuperUser(String command, CommandStatusValidator validator) {
        return isRoot() ? run(command, null, validator) : run(elevate(command), password(), validator);
    }

    @Override
    public void execSuperUserNoWait(String command) {
        try {
            if (lastChannel != null)
                lastChannel.disconnect();
            lastOutput.reset();
            lastChannel = open(elevate(command), true);
            lastChannel.setOutputStream(lastOutput);
            OutputStream in = lastChannel.getOutputStream();
            lastChannel.connect(timeout);
            if (!isRoot()) {
                in.write(password().getBytes(StandardCharsets.UTF_8));
                in.flush();
            }
        } catch (JSchException | IOException e) {
            throw new CommandFailureException(e, ExceptionCode.COMMAND_FAILED, host, command, e.getMessage());
        }
    }

    @Override
    public boolean waitForStringInResponse(int timeoutMs, String text) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            synchronized (lastOutput) {
                if (new String(lastOutput.toByteArray(), StandardCharsets.UTF_8).contains(text))
                    return true;
            }
            if (lastChannel == null || lastChannel.isClosed())
                return false;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    @Override
    public String sendCtrlC(String command, boolean superUser) {
        if (lastChannel == null)
            return "";
        try {
            OutputStream in = lastChannel.getOutputStream();
            in.write(3);
            in.flush();
            Thread.sleep(500);
        } catch (IOException e) {
            log.debug("Failed to interrupt " + command + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            lastChannel.disconnect();
            lastChannel = null;
        }
        return new String(lastOutput.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public boolean isRoot() {
        if (root == null)
            root = "0".equals(run("id -u", null, null).trim());
        return root;
    }

    @Override
    public boolean isSudo() {
        return "sudo".equals(privCommand) || privCommand.endsWith("/sudo");
    }

    @Override
    public boolean hasRootPassword() {
        return sessionCred != null && "root".equals(sessionCred.getUsername()) && sessionCred.getPassword() != null;
    }

    @Override public boolean isUseSncssh() { return useSncssh; }
    @Override public void setUseSncssh(boolean useSncssh) { this.useSncssh = useSncssh; }

    @Override
    public void setPrivCommandAffinity(String privCommand) {
        if (privCommand != null && !privCommand.trim().isEmpty())
            this.privCommand = privCommand.trim();
    }

    @Override
    public void changeUser(Credential credential) {
        terminate();
        successCred = credential;
        session();
        if (sessionCred != credential) {
            throw new AuthenticationFailureException(ExceptionCode.CONNECTIVITY_OR_CREDENTIALS_FAILURE, host, credential.getUsername());
        }
    }

    @Override
    public void unchangeUser() {
        terminate();
        successCred = null;
    }

    @Override
    public void terminate() {
        if (lastChannel != null)
            lastChannel.disconnect();
        lastChannel = null;
        if (session != null)
            session.disconnect();
        session = null;
        sessionCred = null;
        super.terminate();
    }
}
