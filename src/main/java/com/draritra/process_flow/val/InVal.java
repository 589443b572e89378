/*
 * An input value of an operation: the raw value with its display text. A raw value holding
 * "table" and "sys_id" stands for records and is given out as a GRProxy by value().
 */
package com.draritra.process_flow.val;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.draritra.process_flow.engine.serialization.GRProxy;

import java.util.Map;

public class InVal {
    @JsonProperty("value")
    private final Object fRawValue;
    @JsonProperty("displayValue")
    private final String fDisplayValue;

    @JsonCreator
    public InVal(@JsonProperty("value") Object rawValue, @JsonProperty("displayValue") String displayValue) {
        fRawValue = rawValue;
        fDisplayValue = displayValue;
    }

    public Object rawValue() {
        return fRawValue;
    }

    public String displayValue() {
        return fDisplayValue != null ? fDisplayValue : (fRawValue == null ? null : String.valueOf(fRawValue));
    }

    public Object value() {
        if (fRawValue instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) fRawValue;
            if (m.get("table") != null && m.get("sys_id") != null) {
                Object ids = m.get("sys_id");
                String idList = ids instanceof Iterable ? String.join(",", toStrings((Iterable<?>) ids)) : String.valueOf(ids);
                return new GRProxy(String.valueOf(m.get("table")), idList);
            }
        }
        return fRawValue;
    }

    private static Iterable<String> toStrings(Iterable<?> values) {
        java.util.List<String> list = new java.util.ArrayList<String>();
        for (Object v : values)
            list.add(String.valueOf(v));
        return list;
    }
}
