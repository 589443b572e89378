/*
 * Recognises and decrypts parameter values that the instance sent encrypted. Such a value is the
 * text "enc:" followed by the encrypted token; decrypt replaces every such value found in a text
 * (a whole value or a command with encrypted values substituted into it) by its plain text.
 */
package com.draritra.commons;

import com.draritra.automation_common.integration.exceptions.EncryptionException;
import com.glide.util.Encrypter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParameterEncrypter {
    private static final String PREFIX = "enc:";
    private static final Pattern ENCRYPTED_VALUE = Pattern.compile(PREFIX + "([A-Za-z0-9+/_\\-]+=*)");
    private static final ParameterEncrypter INSTANCE = new ParameterEncrypter();

    private ParameterEncrypter() {
    }

    public static ParameterEncrypter get() {
        return INSTANCE;
    }

    public static boolean isEncrypted(String value) {
        return value != null && ENCRYPTED_VALUE.matcher(value).lookingAt();
    }

    /** Returns the text with every encrypted value replaced by its plain text. */
    public String decrypt(String text) throws EncryptionException {
        if (text == null) {
            return null;
        }
        Matcher m = ENCRYPTED_VALUE.matcher(text);
        StringBuffer sb = new StringBuffer();
        Encrypter encrypter = null;
        while (m.find()) {
            String plain;
            try {
                if (encrypter == null) {
                    encrypter = new Encrypter();
                }
                plain = encrypter.decrypt(m.group(1));
            } catch (Exception e) {
                throw new EncryptionException("Unable to decrypt parameter value", e);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(plain));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
