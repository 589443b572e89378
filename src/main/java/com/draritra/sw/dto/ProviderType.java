/*
 * Kinds of discovery providers a context holds; SSH and WMI are the ones that run OS commands.
 */
package com.draritra.sw.dto;

public enum ProviderType {
    SSH, WMI, SNMP, PORTSCANNER;

    public boolean isOsProvider() {
        return this == SSH || this == WMI;
    }
}
