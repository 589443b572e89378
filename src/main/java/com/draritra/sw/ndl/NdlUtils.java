/*
 * Helpers for values written into pattern language (NDL) expressions.
 */
package com.draritra.sw.ndl;

public class NdlUtils {

    /** Escapes backslashes and double quotes so the value can sit inside a quoted NDL string. */
    public static String escapeValue(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
