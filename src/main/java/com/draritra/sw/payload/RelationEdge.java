/*
 * A relation between two items; the items may land on different pages.
 */
package com.draritra.sw.payload;

import com.draritra.sw.dto.horizontal.RelationDTO;
import com.draritra.sw.dto.horizontal.SingleEntryDTO;
import com.draritra.sw.graph.Edge;
import com.draritra.sw.graph.Node;

public class RelationEdge extends Edge<SingleEntryDTO> {

    private final RelationDTO relation;

    public RelationEdge(Node<SingleEntryDTO> parent, Node<SingleEntryDTO> child, RelationDTO relation) {
        super(parent, child, false);
        this.relation = relation;
    }

    /** The relation re-pointed at the indexes the two items have on the current page. */
    public RelationDTO relation() {
        return relation.reindexed(parentNode().index(), childNode().index());
    }
}
