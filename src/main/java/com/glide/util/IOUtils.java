/*
 * Stream helpers.
 */
package com.glide.util;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {
	private IOUtils() {
	}

	/** Closes the stream, ignoring null and any IOException. */
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do on close failure
		}
	}
}
