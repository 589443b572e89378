/*
 * Graph of the items of a horizontal discovery result: one node per item, one edge per
 * reference (strong) or relation.
 */
package com.draritra.sw.payload;

import com.draritra.sw.dto.horizontal.AbstractAssociationDTO;
import com.draritra.sw.dto.horizontal.ReferenceDTO;
import com.draritra.sw.dto.horizontal.RelationDTO;
import com.draritra.sw.dto.horizontal.SingleEntryDTO;
import com.draritra.sw.graph.Node;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class PayloadGraph {

    private final Map<SingleEntryDTO, Node<SingleEntryDTO>> nodes = new IdentityHashMap<SingleEntryDTO, Node<SingleEntryDTO>>();
    private final List<Node<SingleEntryDTO>> ordered = new ArrayList<Node<SingleEntryDTO>>();

    public void addNode(SingleEntryDTO item) {
        if (!nodes.containsKey(item)) {
            Node<SingleEntryDTO> node = new Node<SingleEntryDTO>(item);
            nodes.put(item, node);
            ordered.add(node);
        }
    }

    public void addEdge(SingleEntryDTO parent, SingleEntryDTO child, AbstractAssociationDTO association) {
        addNode(parent);
        addNode(child);
        if (association instanceof ReferenceDTO)
            new ReferenceEdge(nodes.get(parent), nodes.get(child), (ReferenceDTO) association);
        else
            new RelationEdge(nodes.get(parent), nodes.get(child), (RelationDTO) association);
    }

    public List<Node<SingleEntryDTO>> getAllNodes() {
        return ordered;
    }
}
