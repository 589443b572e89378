/*
 * An identification section of a pattern: the entry point types it applies to, how the entry
 * point's process is found, and its steps.
 */
package com.draritra.sw.kb.pattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Identification implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<String> entryPointTypes = new ArrayList<String>();
    private FindProcessStrategy findProcessStrategy = FindProcessStrategy.NONE;
    private List<Step> steps = new ArrayList<Step>();

    public String getName() { return name; }
    public List<Step> getSteps() { return steps; }
    public FindProcessStrategy getFindProcessStrategy() { return findProcessStrategy; }
    public List<String> getEntryPointTypes() { return entryPointTypes; }

    /** True when the section has no entry point types or lists the given one. */
    public boolean match(String entryPointType) {
        return entryPointTypes.isEmpty() || entryPointTypes.contains(entryPointType);
    }

    @Override
    public String toString() {
        return name;
    }
}
