/*
 * Splits one large results DTO into smaller chunks, each bounded by item count and estimated byte
 * size. Each chunk keeps items together with the relations and references between them. buildGraph
 * turns items into nodes and each association into an edge between its parent and child items.
 * splitItemsByRelations walks the nodes depth-first through a stack of queued edges, pulling in
 * both ends of each edge. After each step it closes the chunk when a limit is hit and starts a new
 * one. State accumulates in fields, so an instance handles one split.
 */
package com.draritra.sw.payload;

import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.sw.dto.horizontal.AbstractAssociationDTO;
import com.draritra.sw.dto.horizontal.ResultsDTO;
import com.draritra.sw.dto.horizontal.SingleEntryDTO;
import com.draritra.sw.graph.Edge;
import com.draritra.sw.graph.Node;
import com.draritra.sw.log.DiscoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PayloadGrapher {

    private static final DiscoLog log = DiscoLog.getLogger(PayloadGrapher.class);

    /**
     * Number of items in the current chunk, which is also the next index to assign.
     */
    private int fCiCount;
    private int fMaxCICount;
    private int fMaxPayloadResultSize;
    private int fNodeSize;
    private ResultsDTO fResults;

    private ResultsDTO fNewResult = new ResultsDTO();
    /**
     * Maps each node in the current chunk to its index there. This lets a node reached by several
     * edges be added once per chunk, and lets makeNewResult find queued edges that lie wholly
     * inside the finished chunk.
     */
    private Map<Node<SingleEntryDTO>, Integer> fNodesInNewResults = new HashMap<>();

    private PayloadGraph fPayloadGraph = new PayloadGraph();
    private List<ResultsDTO> fFinalResults = new ArrayList<>();

    /**
     * Used as a stack: queue pushes with addFirst and the drain loop pops, so traversal is
     * depth-first.
     */
    private LinkedList<Edge<SingleEntryDTO>> fEdgeQueue = new LinkedList<>();

    public PayloadGrapher() {
        fCiCount = 0;
    }

    /**
     * Given a huge Results DTO this method attempts to split it into small results DTOs, that carry all the
     * information within themselves: all the items with connections.
     *
     * @param result result to split
     * @param averageNodeSize the average size of one node from resultsDTO
     * @return list of autonomous results
     */
    public List<ResultsDTO> getAutonomousResults(ResultsDTO result, int averageNodeSize) {
        log.debug("Starting the split");
        initGraphParams(result, averageNodeSize);
        buildGraph(); // adding nodes and edges on finding associations
        log.debug("Graph is built now");
        splitItemsByRelations();
        log.debug("Split done created {0} chunks", fFinalResults.size());

        return fFinalResults;
    }

    public void initGraphParams(ResultsDTO result, int averageNodeSize) {
        // The defaults of 500 items and 3 MB apply when the properties are unset.
        this.fMaxCICount = Config.get().getIntProperty(MIDConfigParameter.MAX_CI_COUNT_PER_PAGE, 500);

        this.fMaxPayloadResultSize = Config.get().getIntProperty(MIDConfigParameter.MAX_PATTERN_PAYLOAD_SIZE,
                3 * 1024 * 1024); // general default: 3 MB

        this.fNodeSize = averageNodeSize;
        this.fResults = result;
    }

    public void splitItemsByRelations() {
        List<Node<SingleEntryDTO>> nodes = new ArrayList<>(fPayloadGraph.getAllNodes());
        for (Node<SingleEntryDTO> node : nodes) {
            handleNode(node);
            while (!fEdgeQueue.isEmpty()) {
                handleEdge(fEdgeQueue.pop());
                checkChunkSize();
            }
            checkChunkSize();
        }
        if (fCiCount > 0) {
            fFinalResults.add(fNewResult);
        }
    }

    private void checkChunkSize() {
        if (isNewResultReady()) {
            fFinalResults.add(fNewResult);
            makeNewResult();
        }
    }

    private void handleNode(Node<SingleEntryDTO> node) {
        if (node.isVisited()) {
            return;
        }
        addNodeWithStrongChain(node);
    }

    /**
     * A false return means the node is already in this chunk, which stops the recursion and ends
     * cycles of strong edges. Each strong edge's other end is added before the edge is recorded,
     * so both endpoints are present.
     */
    private void addNodeWithStrongChain(Node<SingleEntryDTO> node) {
        if (!addOneNode(node)) {
            return;
        }
        node.strongInEdges().forEach(e -> {
            addNodeWithStrongChain(e.getKindredNode(node));
            createEdge(e);
        });
        node.visit();
    }

    private void handleEdge(Edge<SingleEntryDTO> edge) {
        if (edge.isVisited()) {
            return;
        }
        addNodeWithStrongChain(edge.parentNode());
        addNodeWithStrongChain(edge.childNode());
        // Checked again because adding the endpoints through their strong chains may already have
        // recorded this edge.
        if (!edge.isVisited()) {
            createEdge(edge);
        }
    }

    // queued edges whose both ends are in the finished chunk are added to it before starting a new one
    private void makeNewResult() {
        Iterator<Edge<SingleEntryDTO>> i = fEdgeQueue.iterator();
        while (i.hasNext()) {
            Edge<SingleEntryDTO> edge = i.next();
            if (fNodesInNewResults.containsKey(edge.parentNode())
                    && fNodesInNewResults.containsKey(edge.childNode())) {
                createEdge(edge);
                i.remove();
            }
        }

        // Clearing the map and counter means a node from the closed chunk is added again to a
        // later chunk if an edge there needs it.
        fNodesInNewResults.clear();
        fNewResult = new ResultsDTO();
        fCiCount = 0;
    }

    /**
     * If the node is already added to newResult, it will not be added again.
     * @param node node to add
     * @return whether the node was added to result
     */
    private boolean addOneNode(Node<SingleEntryDTO> node) { // only node, no edge
        Integer nodeIndex = fNodesInNewResults.get(node);
        if (nodeIndex != null) {
            // An already-present node takes back its index in the current chunk, because its index
            // from an earlier chunk may differ.
            node.setIndex(nodeIndex);
            return false;
        }

        // Example: when the chunk holds 2 items, the next node gets index 2 and the count becomes
        // 3.
        node.setIndex(fCiCount);
        fNewResult.addItem(node.item());
        fNodesInNewResults.put(node, node.index());
        fCiCount++;

        node.freshEdges().forEach(this::queue); // new edges found, add them to queue
        return true;
    }

    private void queue(Edge<SingleEntryDTO> e) {
        // The queued flag keeps an edge from being pushed twice.
        if (!e.isQueued()) {
            fEdgeQueue.addFirst(e);
        }
        e.queue();
    }

    private boolean isNewResultReady() {
        // Example: with a node size of 10000 and the 3 MB limit of 3145728, 314 items give 3140000
        // and stay open, while 315 give 3150000 and close the chunk.
        return fCiCount * fNodeSize >= fMaxPayloadResultSize || fCiCount >= fMaxCICount;
    }

    private void createEdge(Edge<SingleEntryDTO> edge) {
        if (edge == null) {
            return;
        }
        // Edges of any other type are only marked visited and add nothing to the chunk.
        if (edge instanceof ReferenceEdge) {
            fNewResult.addReference(((ReferenceEdge) edge).reference());
        }
        else if (edge instanceof RelationEdge) {
            fNewResult.addRelation(((RelationEdge) edge).relation());
        }
        edge.visit();
    }

    public void buildGraph() {
        addAllNodes();
        addKindredEdges(fResults.getRelations());
        addKindredEdges(fResults.getReferences());
    }

    private void addKindredEdges(ArrayList<? extends AbstractAssociationDTO> kindred) {
        List<SingleEntryDTO> items = fResults.getItems();
        // An association's parent and child are indexes into the item list; an out-of-range value
        // throws IndexOutOfBoundsException.
        kindred.forEach(r -> fPayloadGraph.addEdge(items.get(r.getParent()), items.get(r.getChild()), r));
    }

    private void addAllNodes() {
        fResults.getItems().forEach(fPayloadGraph::addNode);
    }

    public PayloadGraph getGraph() {
        return fPayloadGraph;
    }
}
