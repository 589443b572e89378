/*
 * A command run in a PowerConsole (a long-lived PowerShell process): its text, its state and the
 * standard and error output collected while it runs.
 */
package com.quavonia.mid.win.powershell.api.commands;

import java.util.List;

public interface IPowerConsoleCommand {
    enum OutStreamTypes {
        STD, ERR
    }

    /** The command text sent to the console (wrapped as the console protocol needs). */
    String getPowershellCommand();

    /** The command text as given. */
    String getRawPowershellCommand();

    PowerConsoleCommandState getCommandState();

    void appendOutput(OutStreamTypes type, String output);

    List<String> getOutputLines(OutStreamTypes type);

    String getOutputString(OutStreamTypes type);
}
