/*
 * Context-specific ASN.1 types: the SNMP PDU kinds.
 */
package com.quavonia.mid.probe.shazzam.packets;

public enum ASNSNMPType implements ASNType {
    GET_REQUEST(0), GET_NEXT_REQUEST(1), GET_RESPONSE(2), SET_REQUEST(3), TRAP(4), GET_BULK_REQUEST(5),
    INFORM_REQUEST(6), TRAP_V2(7), REPORT(8);

    private final int fCode;

    ASNSNMPType(int code) {
        fCode = code;
    }

    public int getCode() {
        return fCode;
    }

    public static ASNSNMPType decode(int tag) {
        for (ASNSNMPType t : values())
            if (t.fCode == (tag & 0x1f))
                return t;
        throw new IllegalStateException("Unknown SNMP PDU type in tag " + tag);
    }
}
