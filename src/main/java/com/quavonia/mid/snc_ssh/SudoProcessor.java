/*
 * Gains privilege with sudo. sudo is told the password prompt to print (-p) so the exec job can
 * answer it; without a terminal it reads the password from standard input (-S). With
 * preserve-environment on, -E keeps the caller's environment.
 */
package com.quavonia.mid.snc_ssh;

import com.draritra.automation_common.integration.exceptions.SSHInvalidSessionException;

public class SudoProcessor extends PrivilegedCommandProcessor {

	public SudoProcessor(SNC_SSHSession session) {
		super(session);
	}

	@Override
	public boolean detectPrivilegedCommand() throws SSHInvalidSessionException {
		SNC_SSHConfig config = fSession.getConfig();
		return test(getPrivilegedPrefix(config) + " true", needsTerminal(config));
	}

	@Override
	protected String getPrivilegedPrefix(SNC_SSHConfig config) {
		StringBuilder sb = new StringBuilder("sudo");
		if (config != null && config.isPreserveEnvironmentInSudo())
			sb.append(" -E");
		if (!needsTerminal(config))
			sb.append(" -S");
		return sb.append(" -p '").append(getPasswordPrompt()).append("'").toString();
	}

	/** A terminal when the prompt must go to one, or when the probe asks to run in one. */
	@Override
	protected boolean needsTerminal(SNC_SSHConfig config) {
		return config != null && !config.isForbidTerminal() && (config.isSudoPromptIOToTerminal() || config.isUseTerminal());
	}
}
