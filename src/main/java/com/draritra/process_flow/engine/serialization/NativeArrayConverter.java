/*
 * Turns a script array into a Java list of plain values.
 */
package com.draritra.process_flow.engine.serialization;

import com.glide.script.RhinoHelper;

public class NativeArrayConverter implements ConverterFactory.InboundConverter {
    public Object convert(Object value) {
        return RhinoHelper.getNativeFromRhino(value);
    }
}
