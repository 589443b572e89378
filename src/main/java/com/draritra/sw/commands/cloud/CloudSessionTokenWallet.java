/*
 * Packs temporary cloud credentials (access key, secret key, session token) into a token kept in
 * the execution context, encrypted and signed with the root secret key so only the owner of that key reads it
 * back, and rebuilds the credentials object from it.
 */
package com.draritra.sw.commands.cloud;

import com.draritra.sw.util.JSONUtil;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class CloudSessionTokenWallet<T> {

    private List<String> values;
    private Class<T> type;

    public CloudSessionTokenWallet(List<String> values) {
        this.values = new ArrayList<String>(values);
    }

    public CloudSessionTokenWallet(Class<T> type) {
        this.type = type;
    }

    public String getToken(String secretKey) throws IOException {
        String payload = Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, JSONUtil.toJSON(values).getBytes(StandardCharsets.UTF_8), secretKey));
        return payload + "." + sign(payload, secretKey);
    }

    /** Rebuilds the credentials from a token made with the same secret key. */
    @SuppressWarnings("unchecked")
    public T getObject(String token, String secretKey) throws IOException {
        int dot = token == null ? -1 : token.lastIndexOf('.');
        if (dot < 0)
            throw new IOException("Malformed session token");
        String payload = token.substring(0, dot);
        if (!MessageDigest.isEqual(sign(payload, secretKey).getBytes(StandardCharsets.UTF_8),
                token.substring(dot + 1).getBytes(StandardCharsets.UTF_8)))
            throw new IOException("Session token does not match the credentials");
        List<String> v = JSONUtil.fromJSON(new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(payload), secretKey), StandardCharsets.UTF_8), List.class);
        try {
            return type.getConstructor(String.class, String.class, String.class).newInstance(v.get(0), v.get(1), v.get(2));
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot build " + type.getSimpleName(), e);
        }
    }

    private static String sign(String payload, String secretKey) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(secretKey).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException("Cannot sign session token", e);
        }
    }

    private static byte[] crypt(int mode, byte[] data, String secretKey) throws IOException {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(secretKey).getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[12];
                new SecureRandom().nextBytes(iv);
                cipher.init(mode, key, new GCMParameterSpec(128, iv));
                byte[] enc = cipher.doFinal(data);
                byte[] out = new byte[iv.length + enc.length];
                System.arraycopy(iv, 0, out, 0, iv.length);
                System.arraycopy(enc, 0, out, iv.length, enc.length);
                return out;
            }
            cipher.init(mode, key, new GCMParameterSpec(128, data, 0, 12));
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (Exception e) {
            throw new IOException("Cannot process session token", e);
        }
    }
}
