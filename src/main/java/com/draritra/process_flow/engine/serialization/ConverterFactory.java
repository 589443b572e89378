/*
 * Registry of converters that turn values coming into the engine (e.g. script results) into plain
 * Java values, chosen by the value's class.
 */
package com.draritra.process_flow.engine.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ConverterFactory {
    /** Converts one inbound value. */
    public interface InboundConverter {
        Object convert(Object value);
    }

    private static final Map<Class<?>, Class<? extends InboundConverter>> INBOUND =
            new LinkedHashMap<Class<?>, Class<? extends InboundConverter>>();

    private ConverterFactory() {
    }

    public static synchronized void registerInboundConverter(Class<?> type, Class<? extends InboundConverter> converter) {
        INBOUND.put(type, converter);
    }

    /** The value converted by the converter registered for its class, or the value itself. */
    public static Object convertInbound(Object value) {
        if (value == null)
            return null;
        Class<? extends InboundConverter> converter = null;
        synchronized (ConverterFactory.class) {
            for (Map.Entry<Class<?>, Class<? extends InboundConverter>> e : INBOUND.entrySet())
                if (e.getKey().isInstance(value))
                    converter = e.getValue();
        }
        if (converter == null)
            return value;
        try {
            return converter.newInstance().convert(value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create converter " + converter.getName(), e);
        }
    }
}
