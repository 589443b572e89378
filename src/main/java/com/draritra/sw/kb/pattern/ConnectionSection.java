/*
 * A connection section of a pattern: steps that create connections from the discovered CI.
 */
package com.draritra.sw.kb.pattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConnectionSection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<Step> steps = new ArrayList<Step>();

    public String getName() { return name; }
    public List<Step> getSteps() { return steps; }

    @Override
    public String toString() {
        return name;
    }
}
