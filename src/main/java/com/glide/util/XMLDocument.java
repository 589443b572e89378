/*
 * A DOM document with a "current" element under which new elements are created. setCurrent moves
 * the pointer, pop moves it back up to the parent. Used to build probe result payloads. toString
 * gives the XML without declaration.
 */
package com.glide.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDocument {
	private Document fDocument;
	private Element fCurrent;
	private boolean fStripInvalidChars;

	/** An empty document; the first element created becomes its root. */
	public XMLDocument() {
		fDocument = XMLUtil.newDocument();
	}

	/** A document with a root element of the given name. */
	public XMLDocument(String rootName) {
		this(XMLUtil.newDocument(rootName));
	}

	public XMLDocument(Document document) {
		fDocument = document;
		fCurrent = document == null ? null : document.getDocumentElement();
	}

	/** Replaces the document with the parsed XML; returns false (keeping the old one) when it does not parse. */
	public boolean parse(String xml) {
		Document d = XMLUtil.parse(xml);
		if (d == null)
			return false;
		fDocument = d;
		fCurrent = d.getDocumentElement();
		return true;
	}

	public Document getDocument() {
		return fDocument;
	}

	/** Replaces the document; the root becomes the current element. */
	public void setDocument(Document document) {
		fDocument = document;
		fCurrent = document == null ? null : document.getDocumentElement();
	}

	public Element getDocumentElement() {
		return fDocument.getDocumentElement();
	}

	public Element getCurrentElement() {
		return fCurrent;
	}

	public void setCurrent(Element e) {
		fCurrent = e;
	}

	/** Moves the current element to its parent (stays at the root). */
	public void pop() {
		if (fCurrent != null && fCurrent.getParentNode() instanceof Element)
			fCurrent = (Element) fCurrent.getParentNode();
	}

	public void setStripInvalidChars(boolean strip) {
		fStripInvalidChars = strip;
	}

	private String clean(String s) {
		return fStripInvalidChars ? XMLUtil.stripNonValidXMLCharacters(s) : s;
	}

	/** Adds an element under the current one (or as the root of an empty document) and returns it. */
	public Element createElement(String name) {
		Element e = fDocument.createElement(name);
		if (fCurrent == null) {
			if (fDocument.getDocumentElement() == null) {
				fDocument.appendChild(e);
				fCurrent = e;
				return e;
			}
			fCurrent = fDocument.getDocumentElement();
		}
		fCurrent.appendChild(e);
		return e;
	}

	public Element createElement(String name, String value) {
		Element e = createElement(name);
		if (value != null)
			e.appendChild(fDocument.createTextNode(clean(value)));
		return e;
	}

	public Element createCDATAElement(String name, String value) {
		Element e = createElement(name);
		if (value != null)
			e.appendChild(fDocument.createCDATASection(clean(value)));
		return e;
	}

	/** Sets an attribute of the current element. */
	public void setAttribute(String name, String value) {
		if (fCurrent == null)
			fCurrent = fDocument.getDocumentElement();
		fCurrent.setAttribute(name, value == null ? "" : clean(value));
	}

	public Element getElementByTagName(String name) {
		return XMLUtil.getElementByTagName(fDocument, name);
	}

	public NodeList selectNodes(String xpath) {
		return XMLUtil.selectNodes(fDocument, xpath);
	}

	/** Copies the element (from any document) under the given parent. */
	public Element importElementToParent(Element e, Element parent) {
		Node n = fDocument.importNode(e, true);
		parent.appendChild(n);
		return (Element) n;
	}

	public String toIndentedString() {
		return XMLUtil.toIndentedString(fDocument);
	}

	@Override
	public String toString() {
		return XMLUtil.toFragmentString(fDocument);
	}
}
