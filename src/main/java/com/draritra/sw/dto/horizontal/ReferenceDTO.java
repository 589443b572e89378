/*
 * A reference field of one result item (parent) pointing at another item (child).
 */
package com.draritra.sw.dto.horizontal;

public class ReferenceDTO extends AbstractAssociationDTO {

    private static final long serialVersionUID = 1L;

    private String field;

    public ReferenceDTO() {
    }

    public ReferenceDTO(int parent, int child, String field) {
        super(parent, child);
        this.field = field;
    }

    public String getField() { return field; }

    @Override
    public ReferenceDTO reindexed(int parent, int child) {
        return new ReferenceDTO(parent, child, field);
    }

    @Override
    public String toString() {
        return "Reference " + field + ": " + getParent() + " -> " + getChild();
    }
}
