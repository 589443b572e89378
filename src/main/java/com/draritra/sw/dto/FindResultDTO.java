/*
 * One match of a find operation.
 */
package com.draritra.sw.dto;

import java.io.Serializable;

public class FindResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String path;
    private String value;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
