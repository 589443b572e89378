/*
 * SHA-256 hex digest of a string, used to detect tracked file changes.
 */
package com.draritra.sw.util;

import org.apache.commons.codec.digest.DigestUtils;

public class DiscoveryHasherUtil {

    public static String hash(String value) {
        return DigestUtils.sha256Hex(value == null ? "" : value);
    }
}
