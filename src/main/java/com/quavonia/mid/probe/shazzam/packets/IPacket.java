/*
 * A network packet a scanner sends or receives, available as its encoded bytes.
 */
package com.quavonia.mid.probe.shazzam.packets;

import java.nio.ByteBuffer;

public interface IPacket {
    ByteBuffer getByteBuffer();

    boolean isValid();
}
