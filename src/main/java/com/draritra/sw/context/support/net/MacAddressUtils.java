/*
 * Normalizes MAC addresses to lower-case, colon-separated two-digit groups.
 */
package com.draritra.sw.context.support.net;

public class MacAddressUtils {

    /** The normalized address, or null when the text is not a 6-byte MAC address. */
    public static String normalize(String mac) {
        if (mac == null)
            return null;
        String[] parts = mac.trim().split("[:\\-.]");
        StringBuilder hex = new StringBuilder();
        if (parts.length == 6) {
            for (String p : parts) {
                if (p.length() == 0 || p.length() > 2)
                    return null;
                hex.append(p.length() == 1 ? "0" + p : p);
            }
        } else {
            for (String p : parts)
                hex.append(p);
        }
        String h = hex.toString().toLowerCase();
        if (!h.matches("[0-9a-f]{12}"))
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0)
                sb.append(':');
            sb.append(h, i, i + 2);
        }
        return sb.toString();
    }
}
