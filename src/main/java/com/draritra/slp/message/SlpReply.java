/*
 * Base of SLP v2 replies: checks the header and the agent's error code, and leaves the reader at
 * the start of the reply's own fields.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class SlpReply {

    /** Reads the header of message and returns a reader at the body, after the error code. */
    protected static DataInputStream open(byte[] message, int functionId) throws SlpException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
            int version = in.readUnsignedByte();
            int function = in.readUnsignedByte();
            if (version != 2 || function != functionId)
                throw new SlpException("Unexpected SLP reply: version " + version + ", function " + function);
            in.skipBytes(3 + 2 + 3 + 2);            // length, flags, next extension offset, xid
            in.skipBytes(in.readUnsignedShort());   // language tag
            int error = in.readUnsignedShort();
            if (error != 0)
                throw new SlpException("SLP agent replied with error code " + error);
            return in;
        } catch (IOException e) {
            throw new SlpException("Malformed SLP reply", e);
        }
    }

    protected static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Skips authentication blocks: a count byte, then each block's 16-bit length. */
    protected static void skipAuthBlocks(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            in.skipBytes(2);                        // block structure descriptor
            in.skipBytes(in.readUnsignedShort() - 4);
        }
    }
}
