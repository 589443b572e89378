/*
 * Used when no privileged command works on the host: the "sudo" words are removed, so the
 * commands run as the connected user.
 */
package com.quavonia.mid.snc_ssh;

public class NoPrivilegeProcessor extends PrivilegedCommandProcessor {

	public NoPrivilegeProcessor(SNC_SSHSession session) {
		super(session);
	}

	@Override
	public boolean detectPrivilegedCommand() {
		return true;
	}

	@Override
	protected String getPrivilegedPrefix(SNC_SSHConfig config) {
		return "";
	}

	@Override
	protected boolean needsTerminal(SNC_SSHConfig config) {
		return false;
	}
}
