/*
 * A custom pattern operation defined on the instance: name and script.
 */
package com.draritra.sw.pd.dto;

import java.io.Serializable;

public class CustomOperationDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String script;

    public String getName() { return name; }
    public String getScript() { return script; }
}
