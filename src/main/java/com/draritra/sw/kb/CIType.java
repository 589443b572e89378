/*
 * A CI type of the pattern library: its table name, label, parent type and own attributes.
 */
package com.draritra.sw.kb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CIType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String displayName;
    private String parent;
    private List<PatternLibraryAttribute> attributes = new ArrayList<PatternLibraryAttribute>();

    public CIType() {
    }

    public CIType(String id, String name, String displayName, String parent) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.parent = parent;
    }

    /** The table name; the id is the same as the name unless the instance sent another id. */
    public String getId() { return id != null ? id : name; }
    public String getName() { return name; }
    public String getDisplayName() { return displayName != null ? displayName : name; }
    public String getParent() { return parent; }
    public List<PatternLibraryAttribute> getAttributes() { return attributes; }

    public PatternLibraryAttribute findAttribute(String attrName) {
        for (PatternLibraryAttribute a : attributes) {
            if (a.getName().equals(attrName))
                return a;
        }
        return null;
    }

    /** Own attributes plus those inherited from the parent types in the library. */
    public Set<PatternLibraryAttribute> getAllAttributes(PatternLibrary library) {
        Set<PatternLibraryAttribute> all = new LinkedHashSet<PatternLibraryAttribute>(attributes);
        Set<String> seen = new LinkedHashSet<String>();
        CIType type = this;
        while (type != null && type.parent != null && seen.add(type.parent)) {
            type = library == null ? null : library.findCIType(type.parent);
            if (type != null)
                all.addAll(type.attributes);
        }
        return all;
    }

    @Override
    public String toString() {
        return getName();
    }
}
