/*
 * One environment variable of a process.
 */
package com.draritra.sw.dto;

import java.io.Serializable;

public class EnvironmentVariableDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String fullName;
    private String value;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
