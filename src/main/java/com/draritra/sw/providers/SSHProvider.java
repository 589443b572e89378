/*
 * Runs shell commands on a UNIX target over SSH, as the logged-in user or with elevated rights.
 */
package com.draritra.sw.providers;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.sw.commands.CommandStatusValidator;

public interface SSHProvider extends MIDServerDiscoveryProvider {
    String execCommand(String command);

    /** Runs the command and fails when the validator rejects its output. */
    String execCommand(String command, CommandValidator validator);

    String execSuperUser(String command);

    String execSuperUser(String command, CommandStatusValidator validator);

    /** Starts a command with elevated rights without waiting for it to end. */
    void execSuperUserNoWait(String command);

    /** Waits until the output of the command started last contains the text. */
    boolean waitForStringInResponse(int timeoutMs, String text);

    /** Interrupts the command started last and returns the output it produced. */
    String sendCtrlC(String command, boolean superUser);

    String getHostName();

    Credential getSuccessCred();

    boolean isRoot();

    boolean isSudo();

    boolean hasRootPassword();

    boolean isUseSncssh();

    void setUseSncssh(boolean useSncssh);

    void setPrivCommandAffinity(String privCommand);
}
