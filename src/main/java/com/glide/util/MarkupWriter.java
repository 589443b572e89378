/*
 * Builds an XML document element by element: open() starts a child of the current element and
 * makes it current, close() goes back to its parent, createElement() adds a text child.
 */
package com.glide.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MarkupWriter {
	private final Document fDocument;
	private Element fCurrent;

	public MarkupWriter(String rootName) {
		fDocument = XMLUtil.newDocument(rootName);
		fCurrent = fDocument.getDocumentElement();
	}

	public Document getDocument() {
		return fDocument;
	}

	public Element getCurrentElement() {
		return fCurrent;
	}

	public void open(String name) {
		Element e = fDocument.createElement(name);
		fCurrent.appendChild(e);
		fCurrent = e;
	}

	/** Leaves the current element, which must be the one named. */
	public void close(String name) {
		if (!fCurrent.getTagName().equals(name) || !(fCurrent.getParentNode() instanceof Element))
			throw new IllegalStateException("close(" + name + ") while in " + fCurrent.getTagName());
		fCurrent = (Element) fCurrent.getParentNode();
	}

	public void createElement(String name, String value) {
		Element e = fDocument.createElement(name);
		if (value != null)
			e.setTextContent(value);
		fCurrent.appendChild(e);
	}
}
