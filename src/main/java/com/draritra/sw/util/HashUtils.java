/*
 * Random salt for hashing tracked file contents.
 */
package com.draritra.sw.util;

import java.security.SecureRandom;
import java.util.Base64;

public class HashUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }
}
