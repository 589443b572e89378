/*
 * Whether WMI work goes through PowerShell (WinRM) rather than the WMI collector, from the
 * MID's windows management protocol setting.
 */
package com.draritra.sw.providers.wmi;

import com.draritra.commons.MIDConfigParameter;
import com.quavonia.mid.services.Config;

public class WindowsPowerShellExecuterUtil {

    private static final WindowsPowerShellExecuterUtil INSTANCE = new WindowsPowerShellExecuterUtil();

    public static WindowsPowerShellExecuterUtil get() {
        return INSTANCE;
    }

    public boolean usePowerShell() {
        String protocol = Config.get().getProperty(MIDConfigParameter.WINDOWS_MANAGEMENT_PROTOCOL, "wmi");
        return protocol != null && ("winrm".equalsIgnoreCase(protocol.trim()) || "powershell".equalsIgnoreCase(protocol.trim()));
    }
}
