/*
 * Security manager installed once startup is done: every permission is granted except replacing
 * the security manager itself, so code run later (scripts, extensions) cannot remove it; only the
 * startup sequence, which installs it anew when the agent restarts in its own process, may.
 */
package com.quavonia.mid.security;

import com.quavonia.mid.services.StartupSequencer;

import java.security.Permission;

public class MIDSecurityManager extends SecurityManager {

	@Override
	public void checkPermission(Permission perm) {
		if (perm instanceof RuntimePermission && "setSecurityManager".equals(perm.getName())
				&& !java.util.Arrays.asList(getClassContext()).contains(StartupSequencer.class))
			throw new SecurityException("The MID Server security manager cannot be replaced");
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
		checkPermission(perm);
	}
}
