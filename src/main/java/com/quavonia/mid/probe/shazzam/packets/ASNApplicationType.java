/*
 * Application-class ASN.1 types of the SNMP SMI.
 */
package com.quavonia.mid.probe.shazzam.packets;

public enum ASNApplicationType implements ASNType {
    IP_ADDRESS(0), COUNTER32(1), GAUGE32(2), TIMETICKS(3), OPAQUE(4), COUNTER64(6);

    private final int fCode;

    ASNApplicationType(int code) {
        fCode = code;
    }

    public int getCode() {
        return fCode;
    }

    public static ASNApplicationType decode(int tag) {
        for (ASNApplicationType t : values())
            if (t.fCode == (tag & 0x1f))
                return t;
        throw new IllegalStateException("Unknown application ASN type in tag " + tag);
    }
}
