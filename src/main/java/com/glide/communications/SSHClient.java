/*
 * SSH client on JSch: connects with a password (optionally keyboard-interactive) or a private key
 * (given as key text, or the user's default key files when none is given), runs commands on exec
 * channels collecting stdout, stderr and exit status, opens pty terminals (SSHTerminal), and reads
 * or writes remote files over SFTP. Failures are kept as client (bad settings), connection
 * (connect/authentication) or command errors, with getErrorStr giving the text.
 */
package com.glide.communications;

import com.draritra.ssh.api.SSHEngine;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SSHClient {
	private String fHostName;
	private int fPort = 22;
	private String fUserName;
	private String fPassword;
	private String fPrivateKey;
	private String fPassPhrase;
	private boolean fPublicKeyAuth;
	private boolean fKeyboardInteractive;
	private int fTimeout = 60000;
	private int fSocketTimeout = 120000;
	private boolean fDebug;
	private boolean fDebugSsh;
	private int fDebugSshCount;
	private com.jcraft.jsch.Logger fSshLogger;

	private Session fSession;
	private boolean fClientError;
	private boolean fConnectionError;
	private boolean fCommandError;
	private String fErrorStr;
	private int fExitStatus = -1;
	private String fStdErr;

	// ------------------------------------------------------------ settings

	public void setHostName(String hostName) { fHostName = hostName; }
	public String getHostName() { return fHostName; }
	public void setPort(int port) { fPort = port > 0 ? port : 22; }
	public int getPort() { return fPort; }
	public void setUserName(String userName) { fUserName = userName; }
	public void setPassword(String password) { fPassword = password; }
	public void setPrivateKey(String privateKey) { fPrivateKey = privateKey; }
	public void setPassPhrase(String passPhrase) { fPassPhrase = passPhrase; }
	public void setPublicKeyAuth(boolean publicKeyAuth) { fPublicKeyAuth = publicKeyAuth; }
	public void setKeyboardInteractive(boolean keyboardInteractive) { fKeyboardInteractive = keyboardInteractive; }
	public boolean getKeyboardInteractive() { return fKeyboardInteractive; }
	/** Milliseconds to wait for connecting and for a command to finish. */
	public void setTimeout(int timeoutMs) { fTimeout = timeoutMs; }
	public int getTimeout() { return fTimeout; }
	public void setSocketTimeout(int socketTimeoutMs) { fSocketTimeout = socketTimeoutMs; }
	public void setDebug(boolean debug) { fDebug = debug; }
	public boolean getDebug() { return fDebug; }
	public boolean isDebug() { return fDebug; }
	public void setDebugSsh(boolean debugSsh) { fDebugSsh = debugSsh; }
	public boolean getDebugSsh() { return fDebugSsh; }
	public void setDebugSshCount(int count) { fDebugSshCount = count; }
	public int getDebugSshCount() { return fDebugSshCount; }

	/**
	 * With SSH debugging on, routes the protocol log of this client's sessions to standard error,
	 * at most getDebugSshCount lines (0 = no limit).
	 */
	public void setSSHDebugLogger() {
		if (!fDebugSsh) {
			fSshLogger = null;
			return;
		}
		fSshLogger = new com.jcraft.jsch.Logger() {
			private int fCount;

			public boolean isEnabled(int level) {
				return fDebugSshCount <= 0 || fCount < fDebugSshCount;
			}

			public void log(int level, String message) {
				fCount++;
				logDebug("ssh[" + fHostName + "] " + message);
			}
		};
	}

	/** Where debug lines go; SSHClientLogging sends them to the program log. */
	protected void logDebug(String message) {
		System.err.println(message);
	}

	// ------------------------------------------------------------ connection

	/** The underlying JSch session (kept after disconnect so its state can be asked). */
	public Session getSSHClient() {
		return fSession;
	}

	public boolean isConnected() {
		return fSession != null && fSession.isConnected();
	}

	/** Connects and authenticates; false with a client or connection error when that fails. */
	public boolean tryConnect() {
		resetErrors();
		if (fHostName == null || fHostName.length() == 0 || fUserName == null || fUserName.length() == 0) {
			fClientError = true;
			fErrorStr = "SSH host name and user name are required";
			return false;
		}
		disconnect();
		try {
			JSch jsch = new JSch();
			if (fSshLogger != null)
				jsch.setInstanceLogger(fSshLogger);
			String auth;
			if (fPublicKeyAuth) {
				byte[] phrase = fPassPhrase == null || fPassPhrase.length() == 0 ? null
						: fPassPhrase.getBytes(StandardCharsets.UTF_8);
				if (fPrivateKey != null && fPrivateKey.length() > 0) {
					jsch.addIdentity(fUserName + "@" + fHostName, fPrivateKey.getBytes(StandardCharsets.UTF_8), null, phrase);
				} else {
					File dir = new File(System.getProperty("user.home"), ".ssh");
					for (String name : new String[] { "id_ed25519", "id_ecdsa", "id_rsa" }) {
						File f = new File(dir, name);
						if (f.isFile())
							jsch.addIdentity(f.getPath(), phrase);
					}
				}
				auth = "publickey";
			} else {
				auth = fKeyboardInteractive ? "keyboard-interactive,password" : "password,keyboard-interactive";
			}
			Session session = jsch.getSession(fUserName, fHostName, fPort);
			SSHEngine.checkHostKeys(jsch, session);
			session.setConfig("PreferredAuthentications", auth);
			if (!fPublicKeyAuth && fPassword != null)
				session.setPassword(fPassword);
			session.setUserInfo(new PasswordInfo());
			session.setTimeout(fSocketTimeout);
			fSession = session;
			session.connect(fTimeout);
			if (fDebug)
				logDebug("Connected to " + fHostName + ":" + fPort + " as " + fUserName);
			return true;
		} catch (JSchException e) {
			fConnectionError = true;
			fErrorStr = "Unable to connect to " + fHostName + ":" + fPort + ": " + e.getMessage();
			return false;
		}
	}

	public void disconnect() {
		if (fSession != null && fSession.isConnected())
			fSession.disconnect();
	}

	/** Answers password and keyboard-interactive prompts with the password. */
	private class PasswordInfo implements UserInfo, UIKeyboardInteractive {
		public String getPassphrase() { return fPassPhrase; }
		public String getPassword() { return fPassword; }
		public boolean promptPassword(String message) { return fPassword != null; }
		public boolean promptPassphrase(String message) { return fPassPhrase != null; }
		public boolean promptYesNo(String message) { return true; }
		public void showMessage(String message) { }

		public String[] promptKeyboardInteractive(String destination, String name, String instruction,
				String[] prompt, boolean[] echo) {
			if (fPassword == null)
				return null;
			String[] answers = new String[prompt.length];
			for (int i = 0; i < answers.length; i++)
				answers[i] = fPassword;
			return answers;
		}
	}

	/** Connects first when not connected; false (with the error kept) when that fails. */
	protected boolean ensureConnected() {
		return isConnected() || tryConnect();
	}

	// ------------------------------------------------------------ commands

	/**
	 * Runs the command on an exec channel and returns its standard output, or null when it could
	 * not be run or did not finish within the timeout. Stderr and the exit status are kept.
	 */
	public String executeCommand(String command) {
		if (!ensureConnected())
			return null;
		resetErrors();
		fExitStatus = -1;
		fStdErr = null;
		ChannelExec channel = null;
		try {
			channel = (ChannelExec) fSession.openChannel("exec");
			channel.setCommand(command);
			channel.setInputStream(null);
			InputStream out = channel.getInputStream();
			InputStream err = channel.getErrStream();
			channel.connect(fTimeout);
			ByteArrayOutputStream stdout = new ByteArrayOutputStream();
			ByteArrayOutputStream stderr = new ByteArrayOutputStream();
			long deadline = System.currentTimeMillis() + fTimeout;
			byte[] buf = new byte[8192];
			while (true) {
				boolean read = drain(out, stdout, buf) | drain(err, stderr, buf);
				if (channel.isClosed() && out.available() == 0 && err.available() == 0)
					break;
				if (fTimeout > 0 && System.currentTimeMillis() > deadline) {
					fCommandError = true;
					fErrorStr = "Command timed out after " + fTimeout + " ms: " + command;
					return null;
				}
				if (!read)
					Thread.sleep(20);
			}
			fExitStatus = channel.getExitStatus();
			fStdErr = new String(stderr.toByteArray(), StandardCharsets.UTF_8);
			if (fDebug)
				logDebug("Command '" + command + "' exited with " + fExitStatus);
			return new String(stdout.toByteArray(), StandardCharsets.UTF_8);
		} catch (JSchException | IOException e) {
			fCommandError = true;
			fErrorStr = "Unable to run command on " + fHostName + ": " + e.getMessage();
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			fCommandError = true;
			fErrorStr = "Interrupted while running command";
			return null;
		} finally {
			if (channel != null)
				channel.disconnect();
		}
	}

	private static boolean drain(InputStream in, ByteArrayOutputStream to, byte[] buf) throws IOException {
		boolean any = false;
		while (in.available() > 0) {
			int n = in.read(buf, 0, buf.length);
			if (n < 0)
				break;
			to.write(buf, 0, n);
			any = true;
		}
		return any;
	}

	/** Exit status of the last executeCommand (-1 when unknown). */
	public int getExitStatus() {
		return fExitStatus;
	}

	/** Standard error of the last executeCommand. */
	public String getStdErr() {
		return fStdErr;
	}

	/** A new pty terminal on this connection, or null (with the error kept) when none opens. */
	public SSHTerminal getTerminal() {
		if (!ensureConnected())
			return null;
		try {
			return new SSHTerminal(this, fSession);
		} catch (JSchException | IOException e) {
			fCommandError = true;
			fErrorStr = "Unable to open terminal on " + fHostName + ": " + e.getMessage();
			return null;
		}
	}

	// ------------------------------------------------------------ files

	/** A stream of the remote file's contents (closing it ends the SFTP channel), or null. */
	public InputStream getInputStream(String remotePath) {
		if (!ensureConnected())
			return null;
		ChannelSftp channel = null;
		try {
			final ChannelSftp sftp = (ChannelSftp) fSession.openChannel("sftp");
			channel = sftp;
			sftp.connect(fTimeout);
			return new FilterInputStream(sftp.get(remotePath)) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						sftp.disconnect();
					}
				}
			};
		} catch (Exception e) {
			if (channel != null)
				channel.disconnect();
			fCommandError = true;
			fErrorStr = "Unable to read " + remotePath + ": " + e.getMessage();
			return null;
		}
	}

	/** Writes the stream to dir/name on the remote host over SFTP. */
	public boolean putInputStream(InputStream in, long length, String name, String dir) {
		if (in == null || !ensureConnected())
			return false;
		ChannelSftp sftp = null;
		try {
			sftp = (ChannelSftp) fSession.openChannel("sftp");
			sftp.connect(fTimeout);
			String target = dir == null || dir.length() == 0 ? name : (dir.endsWith("/") ? dir + name : dir + "/" + name);
			sftp.put(in, target);
			return true;
		} catch (Exception e) {
			fCommandError = true;
			fErrorStr = "Unable to write " + name + " (" + length + " bytes): " + e.getMessage();
			return false;
		} finally {
			if (sftp != null)
				sftp.disconnect();
		}
	}

	// ------------------------------------------------------------ errors

	private void resetErrors() {
		fClientError = false;
		fConnectionError = false;
		fCommandError = false;
		fErrorStr = null;
	}

	void setCommandError(String message) {
		fCommandError = true;
		fErrorStr = message;
	}

	public boolean hasError() {
		return fClientError || fConnectionError || fCommandError;
	}

	public boolean isClientError() {
		return fClientError;
	}

	public boolean isConnectionError() {
		return fConnectionError;
	}

	public boolean hasCommandError() {
		return fCommandError;
	}

	public String getErrorStr() {
		return fErrorStr;
	}
}
