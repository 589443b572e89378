/*
 * How pattern debugger tasks and results are serialized; JSON unless the probe names another.
 */
package com.draritra.sw.dto;

public enum SerializationMethod {
    JSON, JAVA;

    public static SerializationMethod valueOfOrDefault(String name) {
        if (name != null) {
            for (SerializationMethod m : values()) {
                if (m.name().equalsIgnoreCase(name.trim()))
                    return m;
            }
        }
        return JSON;
    }
}
