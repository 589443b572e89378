/*
 * A numeric SNMP object identifier as used by the scanner packets.
 */
package com.quavonia.mid.probe.shazzam.packets;

import java.util.List;

public class OID {
    private final long[] fParts;

    public OID(List<Long> parts) {
        fParts = new long[parts.size()];
        for (int i = 0; i < fParts.length; i++)
            fParts[i] = parts.get(i);
    }

    /** Parses dotted numeric text such as "1.3.6.1.2.1.1.1.0" (a leading dot is allowed). */
    public OID(String oid) {
        String s = oid.startsWith(".") ? oid.substring(1) : oid;
        String[] p = s.split("\\.");
        fParts = new long[p.length];
        for (int i = 0; i < p.length; i++)
            fParts[i] = Long.parseLong(p[i].trim());
    }

    public long[] raw() {
        return fParts;
    }

    public int length() {
        return fParts.length;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fParts.length; i++)
            sb.append(i > 0 ? "." : "").append(fParts[i]);
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OID && java.util.Arrays.equals(fParts, ((OID) o).fParts);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(fParts);
    }
}
