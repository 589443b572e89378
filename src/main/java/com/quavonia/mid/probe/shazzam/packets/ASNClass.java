/*
 * The four ASN.1 tag classes, held in the top two bits of a BER tag byte.
 */
package com.quavonia.mid.probe.shazzam.packets;

public enum ASNClass {
    UNIVERSAL(0x00), APPLICATION(0x40), CONTEXT_SPECIFIC(0x80), PRIVATE(0xC0);

    private final int fCode;

    ASNClass(int code) {
        fCode = code;
    }

    public int getCode() {
        return fCode;
    }

    public static ASNClass decode(int tag) {
        int c = tag & 0xC0;
        for (ASNClass cl : values())
            if (cl.fCode == c)
                return cl;
        throw new IllegalStateException("Unknown ASN class in tag " + tag);
    }
}
