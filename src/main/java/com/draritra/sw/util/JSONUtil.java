/*
 * JSON conversion for the discovery engine, on one shared Jackson mapper that reads and writes
 * fields directly and ignores unknown properties. Parse failures surface as
 * IllegalArgumentException.
 */
package com.draritra.sw.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

public class JSONUtil {

    private static final ObjectMapper MAPPER = createMapper(true);
    private static final ObjectMapper PLAIN = createMapper(false);

    private static ObjectMapper createMapper(boolean fields) {
        ObjectMapper m = new ObjectMapper();
        m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        m.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        if (fields) {
            m.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
            m.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            m.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }
        return m;
    }

    /** The shared field-based mapper. */
    public static ObjectMapper mapper() {
        return MAPPER;
    }

    public static <T> T fromJSON(String json, Class<T> clazz) {
        return read(MAPPER, json, clazz);
    }

    /** Reads with getters/setters (bean style), for script results and instance data. */
    public static <T> T fromJSONPlain(String json, Class<T> clazz) {
        return read(PLAIN, json, clazz);
    }

    public static String toJSON(Object value) {
        return write(MAPPER, value);
    }

    public static String toJSONPlain(Object value) {
        return write(PLAIN, value);
    }

    public static String toJSONForDiscoveryLog(Object discoveryLog) {
        return write(MAPPER, discoveryLog);
    }

    private static <T> T read(ObjectMapper m, String json, Class<T> clazz) {
        if (json == null)
            return null;
        try {
            return m.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    private static String write(ObjectMapper m, Object value) {
        try {
            return m.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot write JSON: " + e.getMessage(), e);
        }
    }
}
