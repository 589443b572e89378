/*
 * A constructed ASN.1 element: an ordered list of child elements encoded one after the other
 * behind the tag and length. An "octet string" sequence encodes with the primitive OCTET STRING tag
 * and carries the BER of its children as its content (as SNMPv3 security parameters do).
 */
package com.quavonia.mid.probe.shazzam.packets;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ASNSequence extends ASN {
    private final List<ASN> fChildren = new ArrayList<ASN>();

    protected ASNSequence(ASNClass asnClass, ASNType type) {
        super(asnClass, type != ASNUniversalType.OCTET_STRING, type);
    }

    public static ASNSequence getUniversal() {
        return new ASNSequence(ASNClass.UNIVERSAL, ASNUniversalType.SEQUENCE);
    }

    public static ASNSequence getOctetString() {
        return new ASNSequence(ASNClass.UNIVERSAL, ASNUniversalType.OCTET_STRING);
    }

    public static ASNSequence getSNMPGetNextRequest() {
        return new ASNSequence(ASNClass.CONTEXT_SPECIFIC, ASNSNMPType.GET_NEXT_REQUEST);
    }

    public void add(ASN child) {
        fChildren.add(child);
        fEncoded = null;
    }

    public int size() {
        return fChildren.size();
    }

    public ASN get(int index) {
        return fChildren.get(index);
    }

    @Override
    public ByteBuffer encode() {
        int len = 0;
        for (ASN child : fChildren)
            len += child.length();
        fEncoded = ByteBuffer.allocate(len + 6);
        fEncoded.put((byte) fTypeID);
        encodeLen(fEncoded, len);
        for (ASN child : fChildren) {
            ByteBuffer b = child.fEncoded.duplicate();
            b.rewind();
            fEncoded.put(b);
        }
        fEncoded.flip();
        return fEncoded;
    }

    /** Reads the length at the buffer's position and then the child elements it covers. */
    public void decodeSequence(ByteBuffer buf) {
        int len = decodeLen(buf);
        int end = buf.position() + len;
        while (buf.position() < end) {
            ASN child = ASN.decode(buf);
            if (child == null)
                break;
            fChildren.add(child);
        }
    }

    @Override
    public String toString() {
        return super.toString() + " " + fChildren;
    }
}
