/*
 * An attribute of a CI type in the pattern library.
 */
package com.draritra.sw.kb;

import java.io.Serializable;

public class PatternLibraryAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String label;

    public PatternLibraryAttribute() {
    }

    public PatternLibraryAttribute(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() { return name; }
    public String getLabel() { return label; }
}
