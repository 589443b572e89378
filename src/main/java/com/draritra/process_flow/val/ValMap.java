/*
 * Named values given to a plan run.
 */
package com.draritra.process_flow.val;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValMap extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /** A copy of the map; null gives an empty map. */
    public static ValMap of(Map<String, Object> values) {
        ValMap result = new ValMap();
        if (values != null)
            result.putAll(values);
        return result;
    }
}
