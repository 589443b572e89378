/*
 * A PowerConsole command given as plain PowerShell text; internal commands are the console's own
 * housekeeping (environment, imports, exit).
 */
package com.quavonia.mid.win.powershell.api.commands;

public class GenericCommand extends APowerConsoleCommand {
    public GenericCommand(String cmd) {
        super(cmd);
    }

    public GenericCommand(String cmd, boolean internal) {
        super(cmd, internal);
    }
}
