/*
 * Signs request descriptions for key based authentication: HMAC-SHA256 with the shared secret,
 * Base64 encoded.
 */
package com.draritra.sa.metric.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class KeybasedAuthenticationUtil {
    private static final String ALGORITHM = "HmacSHA256";

    private KeybasedAuthenticationUtil() {
    }

    public static String signData(String data, String secretKey) throws SignatureException {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new SignatureException("Failed to sign data: " + e.getMessage(), e);
        }
    }
}
