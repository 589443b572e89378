/*
 * A node of a payload graph wrapping one item, with its incident edges, its index on the page
 * being built and a visit mark.
 */
package com.draritra.sw.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Node<T> {

    private final T item;
    private final List<Edge<T>> edges = new ArrayList<Edge<T>>();
    private int index = -1;
    private boolean visited;

    public Node(T item) {
        this.item = item;
    }

    void addEdge(Edge<T> edge) {
        edges.add(edge);
    }

    public T item() { return item; }
    public int index() { return index; }
    public void setIndex(int index) { this.index = index; }
    public boolean isVisited() { return visited; }
    public void visit() { visited = true; }

    /** Strong edges touching this node: their other end must go on the same page. */
    public List<Edge<T>> strongInEdges() {
        return edges.stream().filter(e -> e.isStrong() && !e.isVisited()).collect(Collectors.toList());
    }

    /** Edges of this node that were neither queued nor visited yet. */
    public List<Edge<T>> freshEdges() {
        return edges.stream().filter(e -> !e.isQueued() && !e.isVisited()).collect(Collectors.toList());
    }
}
