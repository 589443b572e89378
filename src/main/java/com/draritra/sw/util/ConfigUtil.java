/*
 * Integer MID properties read by name, with a default for missing or malformed values.
 */
package com.draritra.sw.util;

import com.quavonia.mid.services.Config;

public class ConfigUtil {

    public static int getInt(String name, int def) {
        String v = Config.get().getProperty(name);
        try {
            return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
