/*
 * Packet-trace entry of a scanner: a copy of one packet sent or received.
 */
package com.quavonia.mid.probe.shazzam.scanners;

import java.nio.ByteBuffer;

public class PacketLogEvent {
    private final long fTime = System.currentTimeMillis();
    private final byte[] fData;
    private final boolean fSent;

    public PacketLogEvent(ByteBuffer packet, boolean sent) {
        ByteBuffer b = packet.duplicate();
        fData = new byte[b.remaining()];
        b.get(fData);
        fSent = sent;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(fTime + (fSent ? " sent " : " received ") + fData.length + " bytes:");
        for (byte x : fData)
            sb.append(String.format(" %02x", x));
        return sb.toString();
    }
}
