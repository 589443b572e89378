/*
 * Walks the direct child elements of one element; next() gives null once they are used up.
 */
package com.glide.util;

import org.w3c.dom.Element;

public class ElementIterator extends XMLElementIterator {
	public ElementIterator(Element parent) {
		super(parent);
	}
}
