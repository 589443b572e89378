/*
 * Turns objects into JSON text through one shared Jackson mapper, built on first use and reused by
 * every later call. Serialization failures are rethrown as unchecked exceptions.
 */
package com.quavonia.mid.mon.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.jetbrains.annotations.NotNull;

public class CachingJsonWriter {

    private boolean fIndent = true;

    private ObjectMapper objectMapper;
    
    private static CachingJsonWriter instance = new CachingJsonWriter();

    /**
     * The flag is read only when the mapper is first built, so it must be set before the first
     * toJson or getMapper call to have any effect.
     */
    public CachingJsonWriter indent(boolean b) {
        fIndent = b;
        return this;
    }

    public String toJson(Object obj) {
        try {
            ObjectMapper objectMapper = getMapper();
            String json = objectMapper.writeValueAsString(obj);

            return json;
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
    
    @NotNull
    synchronized ObjectMapper getMapper() {
        if (objectMapper != null) {
            return objectMapper;
        }
        objectMapper = new ObjectMapper();
        if (fIndent) {
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        }
        // Null and empty values, such as empty strings or collections, are left out of the output.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        return objectMapper;
    }

    public static CachingJsonWriter getInstance() {
        return instance;
    }
}
