/*
 * Base of UDP scanners: a non-blocking datagram channel connected to the target, paced sends
 * through the regulator, and reads that report whether a reply has arrived. Reading from a
 * connected channel raises PortUnreachableException when the host refused the port.
 */
package com.quavonia.mid.probe.shazzam.scanners;

import com.quavonia.mid.probe.shazzam.packets.IPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public abstract class AUDPPortScanner extends APortScanner {
    protected DatagramChannel fChannel;

    protected void open() throws IOException {
        fChannel = DatagramChannel.open();
        fChannel.configureBlocking(false);
        fChannel.connect(getSocketAddress());
    }

    protected void close() {
        try {
            if (fChannel != null)
                fChannel.close();
        } catch (IOException e) {
            // closing a datagram channel has nothing left to release
        }
    }

    protected void send(IPacket packet) throws IOException {
        if (fRegulator != null)
            fRegulator.regulate();
        ByteBuffer b = packet.getByteBuffer().duplicate();
        b.rewind();
        logPacket(b.duplicate(), true);
        fChannel.write(b);
    }

    /** Reads what has arrived into the buffer (without waiting); true if it holds data. */
    protected boolean test(ByteBuffer buf) throws IOException {
        if (buf.position() > 0)
            return true;
        return fChannel != null && fChannel.read(buf) > 0;
    }

    /**
     * Makes the received datagram readable from the buffer's start; with wait, blocks until one
     * arrives. Returns true if the buffer holds a datagram.
     */
    protected boolean retrieve(ByteBuffer buf, boolean wait) throws IOException {
        if (buf.position() == 0) {
            if (wait) {
                fChannel.configureBlocking(true);
                try {
                    fChannel.read(buf);
                } finally {
                    fChannel.configureBlocking(false);
                }
            } else {
                fChannel.read(buf);
            }
        }
        buf.flip();
        if (buf.hasRemaining())
            logPacket(buf.duplicate(), false);
        return buf.hasRemaining();
    }
}
