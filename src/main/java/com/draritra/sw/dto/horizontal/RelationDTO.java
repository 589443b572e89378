/*
 * A CI relation of a given type between two result items.
 */
package com.draritra.sw.dto.horizontal;

public class RelationDTO extends AbstractAssociationDTO {

    private static final long serialVersionUID = 1L;

    private String type;

    public RelationDTO() {
    }

    public RelationDTO(int parent, int child, String type) {
        super(parent, child);
        this.type = type;
    }

    public String getType() { return type; }

    @Override
    public RelationDTO reindexed(int parent, int child) {
        return new RelationDTO(parent, child, type);
    }

    @Override
    public String toString() {
        return "Relation " + type + ": " + getParent() + " -> " + getChild();
    }
}
