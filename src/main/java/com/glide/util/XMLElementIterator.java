/*
 * Walks the direct child elements of one element, in document order.
 */
package com.glide.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLElementIterator {
	private Node fNext;

	public XMLElementIterator(Element parent) {
		fNext = skip(parent == null ? null : parent.getFirstChild());
	}

	private static Node skip(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return n;
	}

	public boolean hasNext() {
		return fNext != null;
	}

	public Element next() {
		Element e = (Element) fNext;
		if (e != null)
			fNext = skip(e.getNextSibling());
		return e;
	}
}
