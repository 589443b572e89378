/*
 * An IPv4 netmask, given as a bit count ("24") or in dotted form ("255.255.255.0"); a dotted mask
 * must be contiguous.
 */
package com.draritra.commons.networks;

public class IPNetmaskV4 {
    private final int fBits;

    public IPNetmaskV4(String mask) {
        String m = mask == null ? "" : mask.trim();
        if (m.matches("[0-9]{1,2}")) {
            fBits = Integer.parseInt(m);
            if (fBits > 32) {
                throw new IllegalArgumentException("Not a netmask: " + mask);
            }
        } else {
            int value = IPAddressV4.parse(m);
            int bits = Integer.bitCount(value);
            if (bits != 0 && Integer.numberOfLeadingZeros(~value) != bits) {
                throw new IllegalArgumentException("Not a contiguous netmask: " + mask);
            }
            fBits = bits;
        }
    }

    public int getBitCount() {
        return fBits;
    }

    int getValue() {
        return fBits == 0 ? 0 : -1 << (32 - fBits);
    }
}
