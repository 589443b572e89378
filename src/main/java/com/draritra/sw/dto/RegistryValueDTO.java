/*
 * A named registry value, ordered by name.
 */
package com.draritra.sw.dto;

import java.io.Serializable;

public class RegistryValueDTO implements Serializable, Comparable<RegistryValueDTO> {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    @Override
    public int compareTo(RegistryValueDTO o) {
        return String.valueOf(name).compareTo(String.valueOf(o.name));
    }
}
