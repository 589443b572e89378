/*
 * Estimates the serialized size of a context value, stopping once it passes a limit.
 */
package com.draritra.sw.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class ContextUtil {

    /** Serialized size in bytes; counting stops soon after the limit is passed. */
    public static long calculateSize(Serializable value, final int limit) {
        final long[] count = new long[1];
        OutputStream counter = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                if (++count[0] > limit)
                    throw new IOException("limit");
            }
        };
        try (ObjectOutputStream out = new ObjectOutputStream(counter)) {
            out.writeObject(value);
        } catch (IOException e) {
            // limit reached or value not serializable: report what was counted
        }
        return count[0];
    }
}
