/*
 * Gains privilege with a configured command other than plain sudo (e.g. "pbrun", "sudo -n"):
 * the command text simply takes the place of the word "sudo".
 */
package com.quavonia.mid.snc_ssh;

import com.draritra.automation_common.integration.exceptions.SSHInvalidSessionException;

public class GenericPrivilegedCommandProcessor extends PrivilegedCommandProcessor {

	public GenericPrivilegedCommandProcessor(SNC_SSHSession session) {
		super(session);
	}

	@Override
	public boolean detectPrivilegedCommand() throws SSHInvalidSessionException {
		return test(getPrivilegedPrefix(fSession.getConfig()) + " true", needsTerminal(fSession.getConfig()));
	}

	@Override
	protected String getPrivilegedPrefix(SNC_SSHConfig config) {
		return getPrivilegedCommand().trim();
	}

	@Override
	protected boolean needsTerminal(SNC_SSHConfig config) {
		return config != null && !config.isForbidTerminal() && config.isUseTerminal();
	}
}
