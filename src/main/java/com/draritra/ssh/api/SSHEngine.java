/*
 * Entry point of the SSH client, built on JSch: opens authenticated sessions and keeps count of
 * the channels open across all sessions (reported by the status monitor).
 */
package com.draritra.ssh.api;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.JSchHostKeyException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import com.quavonia.mid.services.FileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SSHEngine {

    private static final Set<Channel> OPEN_CHANNELS = Collections.newSetFromMap(new ConcurrentHashMap<Channel, Boolean>());
    /** Host keys of the hosts this agent has reached, shared by all sessions. */
    private static HostKeyRepository sKnownHosts;

    private SSHEngine() {
    }

    /**
     * Checks the server's host key against the agent's work/known_hosts file: the first key a host
     * shows is added, and a host that later shows another key is refused.
     */
    public static synchronized void checkHostKeys(JSch jsch, Session session) throws JSchException {
        if (sKnownHosts == null) {
            File file = FileSystem.get().getWorkFile("known_hosts");
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new JSchException("Cannot create " + file + ": " + e.getMessage(), e);
            }
            JSch holder = new JSch();
            holder.setKnownHosts(file.getPath());
            sKnownHosts = holder.getHostKeyRepository();
        }
        jsch.setHostKeyRepository(sKnownHosts);
        String host = session.getPort() == 22 ? session.getHost() : "[" + session.getHost() + "]:" + session.getPort();
        HostKey[] known = sKnownHosts.getHostKey(host, null);
        // "yes" refuses a key other than the one kept; "no" takes a new host's key and keeps it
        session.setConfig("StrictHostKeyChecking", known != null && known.length > 0 ? "yes" : "no");
    }

    public static int getGlobalChannelCount() {
        return OPEN_CHANNELS.size();
    }

    /**
     * Connects and authenticates. Never throws: a failed connection is returned as a session whose
     * status is a failure and whose status message says why. The private key (PEM/OpenSSH text) is
     * tried first when given, then keyboard-interactive and password with the password.
     */
    public static SSHSession connect(String host, int port, String user, String password, String privateKey,
            String passphrase, int timeoutMS) {
        try {
            JSch jsch = new JSch();
            if (privateKey != null && !privateKey.isEmpty())
                jsch.addIdentity(user + "@" + host, privateKey.getBytes(StandardCharsets.UTF_8), null,
                        passphrase == null ? null : passphrase.getBytes(StandardCharsets.UTF_8));
            Session session = jsch.getSession(user, host, port);
            if (password != null) {
                session.setPassword(password);
                session.setUserInfo(new PasswordUserInfo(password));
            }
            checkHostKeys(jsch, session);
            session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
            session.setServerAliveInterval(60000);
            session.connect(timeoutMS > 0 ? timeoutMS : 0);
            return new JschSSHSession(session, SSHStatus.CONNECTED, null);
        } catch (JSchException e) {
            SSHStatus status = SSHStatus.CONNECTION_FAILURE;
            String msg = String.valueOf(e.getMessage());
            // JSch reports failed authentication as "Auth fail ..." / "Auth cancel ..."
            if (msg.startsWith("Auth "))
                status = SSHStatus.USER_AUTHENTICATION_FAILURE;
            else if (e instanceof JSchHostKeyException)
                status = SSHStatus.HOST_KEY_FAILURE;
            return new JschSSHSession(null, status, msg);
        }
    }

    /** Opens a channel of the given JSch type ("exec", "sftp") and counts it as open. */
    public static Channel openChannel(Session session, String type) throws JSchException {
        Channel channel = session.openChannel(type);
        OPEN_CHANNELS.add(channel);
        return channel;
    }

    /** Disconnects a channel opened through openChannel; null and repeated calls are harmless. */
    public static void closeChannel(Channel channel) {
        if (channel == null)
            return;
        channel.disconnect();
        OPEN_CHANNELS.remove(channel);
    }

    /** Answers password and keyboard-interactive prompts with the password. */
    private static final class PasswordUserInfo implements UserInfo, UIKeyboardInteractive {
        private final String fPassword;

        PasswordUserInfo(String password) {
            fPassword = password;
        }

        @Override
        public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
            String[] answers = new String[prompt.length];
            for (int i = 0; i < answers.length; i++)
                answers[i] = fPassword;
            return answers;
        }

        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public String getPassword() {
            return fPassword;
        }

        @Override
        public boolean promptPassword(String message) {
            return true;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return false;
        }

        @Override
        public boolean promptYesNo(String message) {
            return true;
        }

        @Override
        public void showMessage(String message) {
        }
    }
}
