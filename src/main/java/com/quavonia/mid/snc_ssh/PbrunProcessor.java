/*
 * Adds pbrun privilege escalation to an SSH session and probes the remote host for pbrun; every
 * command is allowed and none asks for a password.
 */
package com.quavonia.mid.snc_ssh;

import com.draritra.automation_common.integration.exceptions.SSHInvalidSessionException;

class PbrunProcessor extends PrivilegedCommandProcessor {
    private static final String PBRUN_TEST_CMD = "pbrun -v; exit 0";
    private static final String PBRUN_TEST_CMD_OUTPUT = "Version";

    PbrunProcessor(final SNC_SSHSession session) { super(session); }

    @Override
    protected PrivilegedCommandEnum getType() {
        return PrivilegedCommandEnum.PBRUN;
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
        // Only a prefix is added, so "ls /root" becomes "pbrun ls /root".
        result.append("pbrun ");
        result.append(sudoCmd);
        return result.toString();
    }

    @Override
    public String detectPrivilegedCommand() throws SSHInvalidSessionException {
        final SSHExecutor exec = new SSHExecutor();
        // The trailing "exit 0" keeps the shell's exit status at zero whatever pbrun returns, so
        // the version text on stderr decides; when it is missing, that stderr is returned instead
        // of "true".
        if (exec.execute(fSession, PBRUN_TEST_CMD, false, new ShellUtil(false))
                && exec.getStdErr().contains(PBRUN_TEST_CMD_OUTPUT)) {
            return "true";
        }
        return exec.getStdErr();
    }
}
