/*
 * Terminal modes requested with a pseudo-terminal for automation: echo off, so that typed
 * passwords and commands do not come back in the output. Encoded as RFC 4254 section 8 opcodes.
 */
package com.draritra.ssh.api;

public class AutomationTerminalModes {
    private static final byte ECHO = 53;
    private static final byte TTY_OP_END = 0;

    public AutomationTerminalModes() {
    }

    byte[] encode() {
        // opcode ECHO with uint32 value 0, then TTY_OP_END
        return new byte[] { ECHO, 0, 0, 0, 0, TTY_OP_END };
    }
}
