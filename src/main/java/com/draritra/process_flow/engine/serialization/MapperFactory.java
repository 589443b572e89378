/*
 * The shared Jackson mapper for process plans and their parts: unknown properties are ignored and
 * empty beans are allowed.
 */
package com.draritra.process_flow.engine.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class MapperFactory {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private MapperFactory() {
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }

    public static ObjectWriter getWriter() {
        return MAPPER.writer();
    }
}
