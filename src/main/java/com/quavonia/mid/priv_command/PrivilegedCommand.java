/*
 * One privileged command the instance configures for SSH (e.g. "sudo", "pbrun"): its record
 * sys_id, the command text and the password prompt to expect, if any. Two entries are equal when
 * their command text is, so the same command is only tried once per session.
 */
package com.quavonia.mid.priv_command;

public class PrivilegedCommand {
	private final String fSysId;
	private final String fCommand;
	private final String fPasswordPrompt;

	public PrivilegedCommand(String sysId, String command, String passwordPrompt) {
		fSysId = sysId;
		fCommand = command;
		fPasswordPrompt = passwordPrompt;
	}

	public String getSysId() {
		return fSysId;
	}

	public String getCommand() {
		return fCommand;
	}

	public String getPasswordPrompt() {
		return fPasswordPrompt;
	}

	public boolean equals(Object o) {
		return o instanceof PrivilegedCommand && String.valueOf(fCommand).equals(String.valueOf(((PrivilegedCommand) o).fCommand));
	}

	public int hashCode() {
		return String.valueOf(fCommand).hashCode();
	}
}
