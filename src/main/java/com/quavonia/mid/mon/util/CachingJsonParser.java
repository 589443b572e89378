/*
 * Turns JSON text into objects through one shared Jackson mapper, built on first use and reached
 * through the static instance. Both fromJson overloads end in the TypeReference one, which returns
 * null for nil input and rethrows read failures as unchecked exceptions.
 */
package com.quavonia.mid.mon.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.glide.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.Type;

public class CachingJsonParser {
    private ObjectMapper objectMapper;
    
    private static CachingJsonParser instance = new CachingJsonParser();

    public <T> T fromJson(String json, final Class<T> targetClass) {
        // Wraps the class in an anonymous TypeReference whose getType returns it, so a plain class
        // request takes the same path as a generic one.
        return fromJson(json, new TypeReference<T>() {
            @Override
            public Type getType() {
                return targetClass;
            }
        });
    }

    public <T> T fromJson(String json, TypeReference typeReference) {
        if (StringUtil.nil(json)) {
            return null;
        }

        try {
            ObjectMapper objectMapper = getMapper();
            return (T) objectMapper.readValue(json, typeReference);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    synchronized ObjectMapper getMapper() {
        if (objectMapper != null) {
            return objectMapper;
        }
        objectMapper = new ObjectMapper();
        // JSON properties with no matching field are skipped instead of failing the read.
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return objectMapper;
    }

    public static CachingJsonParser getInstance() {
        return instance;
    }
}
