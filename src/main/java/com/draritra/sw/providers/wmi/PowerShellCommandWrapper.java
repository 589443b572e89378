/*
 * A pooled PowerShell session prepared for discovery, with whether it talks to the target
 * through a remote PS session and whether explicit credentials are used.
 */
package com.draritra.sw.providers.wmi;

import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.quavonia.mid.win.powershell.api.APowershellSession;

public class PowerShellCommandWrapper extends ConnectionWrapper<APowershellSession> {

    private boolean remote;
    private boolean useCred;

    public PowerShellCommandWrapper(APowershellSession session) {
        super(session);
    }

    public boolean isRemote() { return remote; }
    public void setIsRemote(boolean remote) { this.remote = remote; }
    public boolean isUseCred() { return useCred; }
    public void setUseCred(boolean useCred) { this.useCred = useCred; }
}
