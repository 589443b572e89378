/*
 * An entry point type (endpoint table) known to the pattern library.
 */
package com.draritra.sw.kb;

import java.io.Serializable;

public class EntryPointType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public EntryPointType() {
    }

    public EntryPointType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }
}
