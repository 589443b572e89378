/*
 * An ASN.1 type code (the low five bits of a BER tag) within one tag class.
 */
package com.quavonia.mid.probe.shazzam.packets;

public interface ASNType {
    int getCode();
}
