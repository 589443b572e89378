/*
 * An interactive shell on a pty of an SSH connection. Echo and prompts are switched off when it
 * opens; each command is followed by an end marker carrying its exit status, and its output is
 * read up to that marker. Sudo commands run with "sudo -S" and a private prompt, answered with
 * the given password. Options: suppress shell history, keep the environment under sudo (-E), and
 * extend PATH with the system directories or a given path.
 */
package com.glide.communications;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSHTerminal {
	private static final String DEFAULT_PATH = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin";

	private final SSHClient fClient;
	private final ChannelShell fChannel;
	private final InputStream fIn;
	private final OutputStream fOut;
	private final String fTag = UUID.randomUUID().toString().replace("-", "");
	private final Pattern fEnd = Pattern.compile("__END_(\\d+)_" + fTag);
	private final String fSudoPrompt = "__SUDO_PW_" + fTag + ":";
	private boolean fDebug;
	private boolean fPreserveSudoEnvironment;
	private boolean fPath;
	private String fExpandedPath;
	private int fExitStatus = -1;

	SSHTerminal(SSHClient client, Session session) throws JSchException, IOException {
		fClient = client;
		fChannel = (ChannelShell) session.openChannel("shell");
		fChannel.setPty(true);
		fChannel.setPtyType("dumb", 1000, 200, 0, 0);
		fIn = fChannel.getInputStream();
		fOut = fChannel.getOutputStream();
		try {
			fChannel.connect(client.getTimeout());
			send("stty -echo 2>/dev/null; PS1=''; PS2=''; export PS1 PS2");
			if (read(null) == null)
				throw new IOException("terminal did not answer");
		} catch (JSchException | IOException e) {
			fChannel.disconnect();
			throw e;
		}
	}

	public void setDebug(boolean debug) {
		fDebug = debug;
	}

	public void suppressHistory() {
		send("unset HISTFILE; set +o history 2>/dev/null");
		read(null);
	}

	public void setPreserveSudoEnvironment(boolean preserve) {
		fPreserveSudoEnvironment = preserve;
	}

	/** Directories added to PATH for each command, instead of the standard system ones. */
	public void setExpandedPath(String path) {
		fExpandedPath = path;
	}

	/** Whether each command runs with PATH extended. */
	public void setPath(boolean path) {
		fPath = path;
	}

	public int getExitStatus() {
		return fExitStatus;
	}

	/** Runs the command and returns its output, or null on failure (error kept on the client). */
	public String executeCommand(String command) {
		send(withPath(command));
		return read(null);
	}

	/**
	 * Runs the command with sudo and answers the password prompt. With sudoInScript the command
	 * itself calls sudo, and each "sudo " in it is made to read the password the same way.
	 */
	public String executeSudoCommand(String command, String password, boolean sudoInScript) {
		String sudo = "sudo -S -p '" + fSudoPrompt + "' " + (fPreserveSudoEnvironment ? "-E " : "");
		String cmd = sudoInScript ? command.replace("sudo ", sudo) : sudo + "sh -c '" + command.replace("'", "'\\''") + "'";
		send(withPath(cmd));
		return read(password);
	}

	public void close() {
		fChannel.disconnect();
	}

	private String withPath(String command) {
		if (!fPath && fExpandedPath == null)
			return command;
		String extra = fExpandedPath != null && fExpandedPath.length() > 0 ? fExpandedPath : DEFAULT_PATH;
		return "PATH=\"$PATH:" + extra + "\"; export PATH; " + command;
	}

	private void send(String command) {
		try {
			// the marker on the command's own line: a waiting second line would be read by sudo (use_pty)
			String line = command + "; echo \"__END_$?_\"" + fTag + "\n";
			fOut.write(line.getBytes(StandardCharsets.UTF_8));
			fOut.flush();
			if (fDebug)
				System.err.println("ssh terminal> " + command);
		} catch (IOException e) {
			fClient.setCommandError("Unable to write to terminal: " + e.getMessage());
		}
	}

	/** Reads output up to the end marker; answers the sudo prompt once with the password. */
	private String read(String password) {
		StringBuilder sb = new StringBuilder();
		byte[] buf = new byte[8192];
		long deadline = System.currentTimeMillis() + Math.max(fClient.getTimeout(), 1000);
		boolean answered = false;
		fExitStatus = -1;
		try {
			while (System.currentTimeMillis() < deadline) {
				if (fIn.available() > 0) {
					int n = fIn.read(buf);
					if (n < 0)
						break;
					sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
					int p = password == null || answered ? -1 : sb.indexOf(fSudoPrompt);
					if (p >= 0) {
						fOut.write((password + "\n").getBytes(StandardCharsets.UTF_8));
						fOut.flush();
						sb.delete(p, p + fSudoPrompt.length());
						answered = true;
					}
					Matcher m = fEnd.matcher(sb);
					if (m.find()) {
						fExitStatus = Integer.parseInt(m.group(1));
						return sb.substring(0, m.start()).replace("\r", "");
					}
				} else if (fChannel.isClosed()) {
					break;
				} else {
					Thread.sleep(20);
				}
			}
			fClient.setCommandError("Terminal command did not finish within " + fClient.getTimeout() + " ms");
		} catch (IOException e) {
			fClient.setCommandError("Unable to read from terminal: " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			fClient.setCommandError("Interrupted while reading from terminal");
		}
		return null;
	}
}
