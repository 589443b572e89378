/*
 * Base of SLP v2 requests (RFC 2608 section 8): builds the common header around the body a
 * subclass writes. Strings are written as 16-bit length plus UTF-8 bytes.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class SlpRequest {
    protected final SlpProperties fProperties;
    private final int fFunctionId;

    protected SlpRequest(SlpProperties properties, int functionId) {
        fProperties = properties;
        fFunctionId = functionId;
    }

    protected abstract void writeBody(DataOutputStream out) throws IOException;

    /** The whole message with the given transaction id. */
    public byte[] toBytes(int xid) {
        try {
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
            writeBody(new DataOutputStream(bodyBytes));
            byte[] lang = fProperties.getLanguage().getBytes(StandardCharsets.UTF_8);
            int length = 14 + lang.length + bodyBytes.size();
            ByteArrayOutputStream msg = new ByteArrayOutputStream(length);
            DataOutputStream out = new DataOutputStream(msg);
            out.writeByte(2);                       // version
            out.writeByte(fFunctionId);
            out.writeByte(length >> 16);            // 24-bit length
            out.writeShort(length & 0xffff);
            out.writeShort(0);                      // flags
            out.writeByte(0);                       // next extension offset (24 bits)
            out.writeShort(0);
            out.writeShort(xid);
            out.writeShort(lang.length);
            out.write(lang);
            bodyBytes.writeTo(out);
            return msg.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);     // cannot happen writing to memory
        }
    }

    protected static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        out.writeShort(b.length);
        out.write(b);
    }
}
