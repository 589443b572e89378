/*
 * The string parameters of a worker or probe, keyed by name. getParameter treats a value as text:
 * it is trimmed and an empty value counts as absent; getRawParameter hands the value back exactly as
 * stored. The typed getters parse the trimmed text and fall back to the default when it is absent
 * or does not parse.
 */
package com.draritra.commons;

import java.util.HashMap;
import java.util.Map;

public class ConfigParameters extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public ConfigParameters() {
    }

    public ConfigParameters(Map<String, String> parameters) {
        if (parameters != null) {
            putAll(parameters);
        }
    }

    public String getParameter(String key) {
        return getParameter(key, null);
    }

    public String getParameter(String key, String defaultValue) {
        String value = get(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        return value.isEmpty() ? defaultValue : value;
    }

    public String getRawParameter(String key) {
        return get(key);
    }

    public String getRawParameter(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    /** 0 when absent or not a number. */
    public int getIntParameter(String key) {
        return getIntParameter(key, 0);
    }

    public int getIntParameter(String key, int defaultValue) {
        String value = getParameter(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** 0 when absent or not a number. */
    public long getLongParameter(String key) {
        return getLongParameter(key, 0L);
    }

    public long getLongParameter(String key, long defaultValue) {
        String value = getParameter(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBooleanParameter(String key) {
        return getBooleanParameter(key, false);
    }

    /** "true" in any case is true, any other present value is false. */
    public boolean getBooleanParameter(String key, boolean defaultValue) {
        String value = getParameter(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
