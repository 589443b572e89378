/*
 * Adds sesu privilege escalation to an SSH session, allowing every command without a password and
 * skipping any probe.
 */
package com.quavonia.mid.snc_ssh;

class SesuProcessor extends PrivilegedCommandProcessor {
    SesuProcessor(final SNC_SSHSession session) { super(session); }

    @Override
    protected PrivilegedCommandEnum getType() {
        return PrivilegedCommandEnum.SESU;
    }

    @Override
    public boolean isAllowed(final String cmd) {
        return true;
    }

    @Override
    public boolean isPasswordRequired(final String cmd) {
        return false;
    }

    @Override
    protected String appendPrivilegedCommand(final SNC_SSHConfig config, final String sudoCmd, final String password) {
        final StringBuilder result = new StringBuilder();
        // The command is wrapped in double quotes after "sesu -", so "ls" becomes sesu - "ls" with
        // a trailing space.
        result.append("sesu - \"").append(sudoCmd).append("\" ");
        return result.toString();
    }

    @Override
    public String detectPrivilegedCommand() {
        return "true";
    }
}
