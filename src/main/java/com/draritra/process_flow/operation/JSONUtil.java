/*
 * JSON reading and writing with the plan mapper.
 */
package com.draritra.process_flow.operation;

import com.draritra.process_flow.engine.serialization.MapperFactory;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.Optional;

public final class JSONUtil {
    private JSONUtil() {
    }

    /** The JSON read as the given type; empty for blank text or JSON null. */
    public static <T> Optional<T> parseJsonToType(String json, TypeReference<T> type) throws IOException {
        if (json == null || json.trim().isEmpty())
            return Optional.empty();
        return Optional.ofNullable(MapperFactory.getMapper().readValue(json, type));
    }

    public static String toJSONString(Object value) throws IOException {
        return MapperFactory.getMapper().writeValueAsString(value);
    }
}
