/*
 * Where a shell command runs: as a local script on the MID, through the WMI collector service,
 * or through WMI; null means the regular remote shell.
 */
package com.draritra.sw.kb.lang.commands;

public enum ExecutionMode {
    LOCAL_SCRIPT, SERVICE, WMI;

    public boolean equals(ExecutionMode other) {
        return this == other;
    }
}
