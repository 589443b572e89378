/*
 * AttrRply (function 7): the attributes of a service. The attribute list
 * "(name=value),(name=v1,v2),keyword" becomes a map; keywords map to "true", multiple values stay
 * comma separated, and \XX escapes are decoded.
 */
package com.draritra.slp.message;

import com.draritra.slp.SlpException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class SlpAttributeReply extends SlpReply {
    private final Map<String, String> fAttributes = new LinkedHashMap<String, String>();

    public SlpAttributeReply(byte[] message) throws SlpException {
        DataInputStream in = open(message, 7);
        String list;
        try {
            list = readString(in);
        } catch (IOException e) {
            throw new SlpException("Malformed SLP attribute reply", e);
        }
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= list.length(); i++) {
            char c = i < list.length() ? list.charAt(i) : ',';
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (c == ',' && depth == 0) {
                add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
    }

    private void add(String item) {
        if (item.isEmpty())
            return;
        if (item.startsWith("(") && item.endsWith(")")) {
            String body = item.substring(1, item.length() - 1);
            int eq = body.indexOf('=');
            if (eq >= 0) {
                fAttributes.put(unescape(body.substring(0, eq).trim()), unescape(body.substring(eq + 1)));
                return;
            }
            item = body;
        }
        fAttributes.put(unescape(item), "true");
    }

    private static String unescape(String s) {
        if (s.indexOf('\\') < 0)
            return s;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                b.write(bytes, 0, bytes.length);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    public Map<String, String> getAttributes() {
        return fAttributes;
    }
}
