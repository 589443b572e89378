/*
 * Adds pfexec privilege escalation to an SSH session and probes the host by running "id -a" under
 * pfexec; every command is allowed, password-free.
 */
package com.quavonia.mid.snc_ssh;

import com.glide.util.StringUtil;
import com.draritra.automation_common.integration.exceptions.SSHInvalidSessionException;

class PfexecProcessor extends PrivilegedCommandProcessor {
    private static final String PFEXEC_TEST_CMD = "pfexec id -a; exit 0";

    PfexecProcessor(final SNC_SSHSession session) { super(session); }

    @Override
    protected PrivilegedCommandEnum getType() {
        return PrivilegedCommandEnum.PFEXEC;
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
        // For example, "cat /etc/shadow" becomes "pfexec cat /etc/shadow".
        result.append("pfexec ").append(sudoCmd);
        return result.toString();
    }

    @Override
    public String detectPrivilegedCommand() throws SSHInvalidSessionException {
        final SSHExecutor exec = new SSHExecutor();
        // Because of "exit 0", success rests on "id -a" printing something to stdout; otherwise
        // stderr is returned in place of "true".
        if (exec.execute(fSession, PFEXEC_TEST_CMD, false, new ShellUtil(false))
                && !StringUtil.nil(exec.getStdOut())) {
            return "true";
        }
        return exec.getStdErr();
    }
}
