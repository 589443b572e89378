/*
 * Gzip-compresses a string and returns it Base64 encoded, for payload fields such as the
 * Discovery Log.
 */
package com.draritra.sw.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

    public static String zipString(String text) {
        if (text == null)
            return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bos.toByteArray());
    }
}
