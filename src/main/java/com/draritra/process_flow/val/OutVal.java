/*
 * An output value of an operation: its name and the value it holds.
 */
package com.draritra.process_flow.val;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class OutVal {
    @JsonProperty("name")
    private final String fName;
    @JsonProperty("value")
    private final Object fValue;

    @JsonCreator
    public OutVal(@JsonProperty("name") String name, @JsonProperty("value") Object value) {
        fName = name;
        fValue = value;
    }

    public Object value() {
        return fValue;
    }

    @Override
    public String toString() {
        return fName;
    }
}
