/*
 * Universal-class ASN.1 types used in SNMP messages.
 */
package com.quavonia.mid.probe.shazzam.packets;

public enum ASNUniversalType implements ASNType {
    INTEGER(0x02), OCTET_STRING(0x04), NULL(0x05), OID(0x06), SEQUENCE(0x10);

    private final int fCode;

    ASNUniversalType(int code) {
        fCode = code;
    }

    public int getCode() {
        return fCode;
    }

    public static ASNUniversalType decode(int tag) {
        for (ASNUniversalType t : values())
            if (t.fCode == (tag & 0x1f))
                return t;
        throw new IllegalStateException("Unknown universal ASN type in tag " + tag);
    }
}
