/*
 * A pattern extension (library) resolved for a run: its name and steps.
 */
package com.draritra.sw.kb.pattern;

import java.util.List;

public class ReferenceElement {

    private final String name;
    private final List<Step> steps;

    public ReferenceElement(String name, List<Step> steps) {
        this.name = name;
        this.steps = steps;
    }

    public String getName() { return name; }
    public List<Step> getSteps() { return steps; }
}
