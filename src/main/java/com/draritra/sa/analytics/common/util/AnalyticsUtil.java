/*
 * JSON (de)serialization of the analytics messages exchanged with the instance.
 */
package com.draritra.sa.analytics.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class AnalyticsUtil {
    private static final AnalyticsLog fLog = AnalyticsLog.getLogger(AnalyticsUtil.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private AnalyticsUtil() {
    }

    /** The object read from its JSON text, or null when the text is not a valid cls. */
    public static <T> T deserializeObject(String json, Class<T> cls) {
        try {
            return MAPPER.readValue(json, cls);
        } catch (IOException e) {
            fLog.error("Cannot deserialize " + cls.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /** The object as JSON text, or null when it cannot be serialized. */
    public static String serializeObject(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            fLog.error("Cannot serialize " + object.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }
}
