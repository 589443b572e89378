/*
 * An SLP service type such as "service:wbem"; compared without regard to case (RFC 2608 4.1).
 */
package com.draritra.slp;

public class SlpServiceType {
    private final String fType;

    public SlpServiceType(String type) {
        fType = type.trim();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SlpServiceType && fType.equalsIgnoreCase(((SlpServiceType) o).fType);
    }

    @Override
    public int hashCode() {
        return fType.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return fType;
    }
}
