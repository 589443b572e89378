/*
 * Ways a file is transferred to or from a Windows target.
 */
package com.draritra.sw.providers.wmi;

public enum CommandImplementations {
    WMI("wmi"), POWERSHELL("powershell"), SMB("smb");

    private final String name;

    CommandImplementations(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
