/*
 * A parameters document, <parameters><parameter name="n" value="v"/>...</parameters>, read and
 * written as name/value pairs. A parameter whose value is long text may hold it as element text
 * (the text-node parameters), and one holding child elements gives their XML as its value.
 */
package com.glide.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLParameters extends XMLDocument {
	private static final String ROOT = "parameters";
	private static final String PARAMETER = "parameter";
	private static final String NAME = "name";
	private static final String VALUE = "value";

	/** An empty document (see XMLDocument()); put() adds the parameters root when needed. */
	public XMLParameters() {
		super();
	}

	/** Parses the XML; text that does not parse gives an empty parameters document. */
	public XMLParameters(String xml) {
		this(parseOrEmpty(xml));
	}

	public XMLParameters(Document document) {
		super(document == null ? XMLUtil.newDocument(ROOT) : document);
	}

	public XMLParameters(Map<?, ?> parameters) {
		this(parameters, false, new String[0]);
	}

	/**
	 * Builds the document from a map. sorted orders the parameters by name; the names in
	 * textNodeParameters hold their value as element text instead of a value attribute.
	 */
	public XMLParameters(Map<?, ?> parameters, boolean sorted, String[] textNodeParameters) {
		super(ROOT);
		Map<?, ?> m = parameters;
		if (sorted) {
			TreeMap<Object, Object> t = new TreeMap<Object, Object>();
			for (Map.Entry<?, ?> e : parameters.entrySet())
				if (e.getKey() != null)
					t.put(e.getKey(), e.getValue());
			m = t;
		}
		List<String> textNodes = Arrays.asList(textNodeParameters == null ? new String[0] : textNodeParameters);
		for (Map.Entry<?, ?> e : m.entrySet()) {
			if (e.getKey() == null)
				continue;
			String name = String.valueOf(e.getKey());
			add(name, e.getValue() == null ? null : String.valueOf(e.getValue()), textNodes.contains(name));
		}
	}

	private static Document parseOrEmpty(String xml) {
		Document d = StringUtil.nil(xml) ? null : XMLUtil.parseSilently(xml);
		return d == null ? XMLUtil.newDocument(ROOT) : d;
	}

	private Element root() {
		Element r = getDocument().getDocumentElement();
		if (r == null) {
			r = getDocument().createElement(ROOT);
			getDocument().appendChild(r);
			setCurrent(r);
		}
		return r;
	}

	private Element add(String name, String value, boolean asText) {
		Element p = getDocument().createElement(PARAMETER);
		p.setAttribute(NAME, name);
		if (asText) {
			if (value != null)
				p.appendChild(getDocument().createTextNode(XMLUtil.stripNonValidXMLCharacters(value)));
		} else {
			p.setAttribute(VALUE, value == null ? "" : XMLUtil.stripNonValidXMLCharacters(value));
		}
		root().appendChild(p);
		return p;
	}

	private Element find(String name) {
		NodeList l = getDocument().getElementsByTagName(PARAMETER);
		for (int i = 0; i < l.getLength(); i++) {
			Element p = (Element) l.item(i);
			if (name.equals(p.getAttribute(NAME)))
				return p;
		}
		return null;
	}

	private static String valueOf(Element p) {
		if (p.hasAttribute(VALUE))
			return p.getAttribute(VALUE);
		for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				return XMLUtil.getAllText(p);
		return p.getTextContent();
	}

	/** The value of the named parameter, or null when there is none. */
	public String get(String name) {
		Element p = name == null ? null : find(name);
		return p == null ? null : valueOf(p);
	}

	/** Sets the named parameter, adding it when missing. */
	public void put(String name, String value) {
		Element p = find(name);
		if (p == null) {
			add(name, value, false);
			return;
		}
		while (p.getFirstChild() != null)
			p.removeChild(p.getFirstChild());
		p.setAttribute(VALUE, value == null ? "" : XMLUtil.stripNonValidXMLCharacters(value));
	}

	/** All parameters (those with a name), in document order for equal names the first wins. */
	public HashMap<String, String> getParameters() {
		HashMap<String, String> m = new HashMap<String, String>();
		NodeList l = getDocument().getElementsByTagName(PARAMETER);
		for (int i = 0; i < l.getLength(); i++) {
			Element p = (Element) l.item(i);
			String name = p.getAttribute(NAME);
			if (name.length() > 0 && !m.containsKey(name)
					&& !(p.getParentNode() instanceof Element && PARAMETER.equals(p.getParentNode().getNodeName())))
				m.put(name, valueOf(p));
		}
		return m;
	}

	public Map<String, String> getMap() {
		return getParameters();
	}

	/** A new set holding these parameters plus those of other that this one lacks. */
	public XMLParameters combine(XMLParameters other) {
		XMLParameters result = new XMLParameters((Document) getDocument().cloneNode(true));
		if (other != null)
			for (Map.Entry<String, String> e : other.getParameters().entrySet())
				if (result.find(e.getKey()) == null)
					result.put(e.getKey(), e.getValue());
		return result;
	}
}
