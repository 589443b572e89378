/*
 * Renders the bytes of a buffer (position to limit, without moving it) as a hex dump for logs:
 * 16 bytes a line, offset, hex and printable characters.
 */
package com.glide.util;

import java.nio.ByteBuffer;

public final class ByteBufferUtil {
	private ByteBufferUtil() {
	}

	public static String toString(ByteBuffer buffer) {
		if (buffer == null)
			return "null";
		ByteBuffer b = buffer.duplicate();
		StringBuilder sb = new StringBuilder();
		int offset = 0;
		while (b.hasRemaining()) {
			int n = Math.min(16, b.remaining());
			byte[] line = new byte[n];
			b.get(line);
			sb.append(String.format("%04x  ", offset));
			for (int i = 0; i < 16; i++)
				sb.append(i < n ? String.format("%02x ", line[i] & 0xff) : "   ");
			sb.append(' ');
			for (byte c : line)
				sb.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
			sb.append('\n');
			offset += n;
		}
		return sb.toString();
	}
}
