/*
 * Rewrites the privileged parts of an SSH command for one way of gaining privilege on the host.
 * A command or script asks for privilege with a leading "sudo" word or with ${sudo:command}; the
 * processor replaces each such "sudo" by its own prefix (getPrivilegedPrefix) and reports whether
 * any was found and whether a terminal is needed. One processor is detected per SSH session
 * (detectPrivilegedCommand runs a test on the host) and then shared by its requests.
 */
package com.quavonia.mid.snc_ssh;

import com.draritra.automation_common.integration.exceptions.InvalidCommandException;
import com.draritra.automation_common.integration.exceptions.SSHInvalidSessionException;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PrivilegedCommandProcessor {
	/** ${sudo:command}: command to run privileged. */
	public static final Pattern PAT_PRIVILEGED_COMMAND_PREPROCESS = Pattern.compile("\\$\\{sudo:([^}\\n]*)\\}");
	/** "sudo" as a command word: at the start of a line or after a blank or shell operator. */
	public static final Pattern PAT_PRIVILEGED_COMMAND = Pattern.compile("(?<=^|[\\s;&|(`])sudo(?=\\s)", Pattern.MULTILINE);
	private static final String PREPROCESS_START = "${sudo:";

	protected final SNC_SSHSession fSession;
	private String fPrivilegedCommand;
	private String fPasswordPrompt = SNC_SSHSession.PASSWORD_PROMPT_BASE;
	private boolean fDisablePrivilegeCheck;

	public static class PrivilegedCommandResult {
		private final StringBuilder fWarning = new StringBuilder();
		private boolean fNeedsTerminal;
		private boolean fSudoDetected;

		public String getWarningMessage() {
			return fWarning.toString();
		}

		public boolean getNeedsTerminal() {
			return fNeedsTerminal;
		}

		public boolean isSudoDetected() {
			return fSudoDetected;
		}
	}

	protected PrivilegedCommandProcessor(SNC_SSHSession session) {
		fSession = session;
	}

	/** Runs a test on the host; true when this way of gaining privilege works there. */
	public abstract boolean detectPrivilegedCommand() throws SSHInvalidSessionException;

	/** What replaces the word "sudo"; empty text removes it (the command then runs unprivileged). */
	protected abstract String getPrivilegedPrefix(SNC_SSHConfig config);

	/** Whether the rewritten command must run in a pseudo-terminal. */
	protected abstract boolean needsTerminal(SNC_SSHConfig config);

	/**
	 * Rewrites the command and every script in place; ${sudo:x} becomes "sudo x" before the "sudo"
	 * words are replaced. A ${sudo: without its closing brace makes the command invalid.
	 */
	public PrivilegedCommandResult handlePrivilegedCommand(StringBuilder command, List<ShellScript> scripts, SNC_SSHConfig config) throws InvalidCommandException {
		PrivilegedCommandResult result = new PrivilegedCommandResult();
		rewrite(command, config, result);
		for (ShellScript script : scripts)
			rewrite(script.getScript(), config, result);
		if (result.fSudoDetected) {
			result.fNeedsTerminal = needsTerminal(config);
			if (!fDisablePrivilegeCheck && result.fNeedsTerminal && config.isForbidTerminal())
				result.fWarning.append("Privileged command ").append(fPrivilegedCommand)
						.append(" needs a terminal, but run_in_terminal is false;\n");
		}
		return result;
	}

	private void rewrite(StringBuilder text, SNC_SSHConfig config, PrivilegedCommandResult result) throws InvalidCommandException {
		Matcher pre = PAT_PRIVILEGED_COMMAND_PREPROCESS.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (pre.find())
			pre.appendReplacement(sb, Matcher.quoteReplacement("sudo " + pre.group(1)));
		pre.appendTail(sb);
		if (sb.indexOf(PREPROCESS_START) >= 0)
			throw new InvalidCommandException("Unterminated " + PREPROCESS_START + " in command");

		String prefix = getPrivilegedPrefix(config);
		String flags = prefix.startsWith("sudo") ? prefix.substring(4) : null;
		Matcher m = PAT_PRIVILEGED_COMMAND.matcher(sb);
		StringBuilder out = new StringBuilder();
		int last = 0;
		while (m.find()) {
			result.fSudoDetected = true;
			out.append(sb, last, m.start());
			// a "sudo" already rewritten by this processor is left alone
			if (flags != null && !flags.isEmpty() && sb.indexOf(flags, m.end()) == m.end())
				out.append("sudo");
			else
				out.append(prefix);
			// without a prefix the blank after "sudo" goes too
			last = prefix.isEmpty() ? m.end() + 1 : m.end();
		}
		out.append(sb, last, sb.length());
		text.replace(0, text.length(), out.toString());
	}

	/** Runs cmd on the session (with the PATH set up) and tells whether it succeeded. */
	protected boolean test(String cmd, boolean useTerminal) throws SSHInvalidSessionException {
		return new SSHExecutor().execute(fSession, cmd, useTerminal, new ShellUtil(false));
	}

	public String getPrivilegedCommand() {
		return fPrivilegedCommand;
	}

	public void setPrivilegedCommand(String privilegedCommand) {
		fPrivilegedCommand = privilegedCommand;
	}

	public String getPasswordPrompt() {
		return fPasswordPrompt;
	}

	public void setPasswordPrompt(String passwordPrompt) {
		fPasswordPrompt = passwordPrompt;
	}

	public void setDisablePrivilegeCheck(boolean disable) {
		fDisablePrivilegeCheck = disable;
	}
}
