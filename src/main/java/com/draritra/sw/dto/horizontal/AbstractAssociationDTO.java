/*
 * An association between two items of a horizontal discovery result, given by their indexes
 * in the result's item list.
 */
package com.draritra.sw.dto.horizontal;

import java.io.Serializable;

public abstract class AbstractAssociationDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int parent;
    private int child;

    protected AbstractAssociationDTO() {
    }

    protected AbstractAssociationDTO(int parent, int child) {
        this.parent = parent;
        this.child = child;
    }

    public int getParent() { return parent; }
    public void setParent(int parent) { this.parent = parent; }
    public int getChild() { return child; }
    public void setChild(int child) { this.child = child; }

    /** A copy of this association pointing at other item indexes. */
    public abstract AbstractAssociationDTO reindexed(int parent, int child);
}
