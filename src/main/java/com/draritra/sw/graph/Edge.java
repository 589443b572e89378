/*
 * An edge of a payload graph between a parent and a child node, with the visit/queue marks the
 * pager uses. Strong edges must keep both ends on the same page.
 */
package com.draritra.sw.graph;

public class Edge<T> {

    private final Node<T> parent;
    private final Node<T> child;
    private final boolean strong;
    private boolean visited;
    private boolean queued;

    public Edge(Node<T> parent, Node<T> child, boolean strong) {
        this.parent = parent;
        this.child = child;
        this.strong = strong;
        parent.addEdge(this);
        child.addEdge(this);
    }

    public Node<T> parentNode() { return parent; }
    public Node<T> childNode() { return child; }
    public boolean isStrong() { return strong; }

    /** The node at the other end from the given one. */
    public Node<T> getKindredNode(Node<T> node) {
        return node == parent ? child : parent;
    }

    public boolean isVisited() { return visited; }
    public void visit() { visited = true; }
    public boolean isQueued() { return queued; }
    public void queue() { queued = true; }
}
