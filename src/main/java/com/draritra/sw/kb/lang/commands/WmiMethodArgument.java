/*
 * An argument of a WMI method call: value, value type and whether it is an out argument (filled
 * from the call result).
 */
package com.draritra.sw.kb.lang.commands;

import java.io.Serializable;

public class WmiMethodArgument implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private String valueType = "string";
    private boolean out;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getValueType() { return valueType; }
    public void setValueType(String valueType) { this.valueType = valueType; }
    public boolean isOut() { return out; }
    public void setOut(boolean out) { this.out = out; }
}
