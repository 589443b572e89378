/*
 * A reference between two items; strong, so both items are put on the same page.
 */
package com.draritra.sw.payload;

import com.draritra.sw.dto.horizontal.ReferenceDTO;
import com.draritra.sw.dto.horizontal.SingleEntryDTO;
import com.draritra.sw.graph.Edge;
import com.draritra.sw.graph.Node;

public class ReferenceEdge extends Edge<SingleEntryDTO> {

    private final ReferenceDTO reference;

    public ReferenceEdge(Node<SingleEntryDTO> parent, Node<SingleEntryDTO> child, ReferenceDTO reference) {
        super(parent, child, true);
        this.reference = reference;
    }

    /** The reference re-pointed at the indexes the two items have on the current page. */
    public ReferenceDTO reference() {
        return reference.reindexed(parentNode().index(), childNode().index());
    }
}
