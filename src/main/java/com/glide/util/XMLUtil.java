/*
 * Static DOM helpers: building, parsing, loading and writing documents, XPath selection, reading
 * text and attributes, child element lookups, and cleaning text or names so they are valid XML.
 * Parsing failures are logged and give null rather than throwing.
 */
package com.glide.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class XMLUtil {
	private XMLUtil() {
	}

	private static DocumentBuilder builder() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(false);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setXIncludeAware(false);
			f.setExpandEntityReferences(false);
			return f.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new document whose root element has the given name. */
	public static Document newDocument(String rootName) {
		Document d = builder().newDocument();
		d.appendChild(d.createElement(rootName));
		return d;
	}

	/** An empty document with no root element. */
	public static Document newDocument() {
		return builder().newDocument();
	}

	public static Document parse(String xml) {
		return parse(xml, false);
	}

	public static Document parseSilently(String xml) {
		return parse(xml, true);
	}

	private static Document parse(String xml, boolean silent) {
		if (xml == null)
			return null;
		try {
			return builder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			if (!silent)
				Log.error("Unable to parse XML: " + e.getMessage());
			return null;
		}
	}

	public static Document parse(InputStream is) {
		try {
			return builder().parse(is);
		} catch (Exception e) {
			Log.error("Unable to parse XML stream: " + e.getMessage());
			return null;
		}
	}

	public static Document load(File f) {
		try {
			return builder().parse(f);
		} catch (Exception e) {
			Log.error("Unable to load XML file " + f + ": " + e.getMessage());
			return null;
		}
	}

	/** Writes the document, indented, to the file; a failure is logged. */
	public static void writeFile(Document doc, File f) {
		try (OutputStream os = new FileOutputStream(f)) {
			os.write(toIndentedString(doc).getBytes("UTF-8"));
		} catch (IOException e) {
			Log.error("Unable to write XML file " + f, e);
		}
	}

	// ------------------------------------------------------------------ serialising

	public static String toString(Node n) {
		return toString(n, null, null);
	}

	/** Serialises the node with the given transformer output properties (keys[i] = values[i]). */
	public static String toString(Node n, String[] keys, String[] values) {
		if (n == null)
			return null;
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			for (int i = 0; keys != null && i < keys.length; i++)
				t.setOutputProperty(keys[i], values[i]);
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(n), new StreamResult(w));
			return w.toString();
		} catch (TransformerException e) {
			Log.error("Unable to serialise XML: " + e.getMessage());
			return null;
		}
	}

	/** The XML without the declaration. */
	public static String toFragmentString(Node n) {
		return toString(n, new String[] { OutputKeys.OMIT_XML_DECLARATION }, new String[] { "yes" });
	}

	public static String toIndentedString(Node n) {
		return toString(n, new String[] { OutputKeys.INDENT, "{http://xml.apache.org/xslt}indent-amount" },
				new String[] { "yes", "2" });
	}

	// ------------------------------------------------------------------ XPath

	public static NodeList selectNodes(Node n, String xpath) {
		try {
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, n, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			Log.error("Bad XPath " + xpath + ": " + e.getMessage());
			return null;
		}
	}

	public static Node selectSingleNode(Node n, String xpath) {
		try {
			return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, n, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			Log.error("Bad XPath " + xpath + ": " + e.getMessage());
			return null;
		}
	}

	/** Text of the first node the XPath selects, or null when nothing matches. */
	public static String getText(Node n, String xpath) {
		Node found = selectSingleNode(n, xpath);
		return found == null ? null : found.getTextContent();
	}

	public static String getText(Element e) {
		return e == null ? null : e.getTextContent();
	}

	/** All text below the node: its text content, or its serialised children when it has elements. */
	public static String getAllText(Node n) {
		if (n == null)
			return null;
		boolean hasElements = false;
		NodeList kids = n.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++)
			if (kids.item(i).getNodeType() == Node.ELEMENT_NODE)
				hasElements = true;
		if (!hasElements)
			return n.getTextContent();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kids.getLength(); i++) {
			Node k = kids.item(i);
			sb.append(k.getNodeType() == Node.ELEMENT_NODE ? toFragmentString(k) : escapeText(k.getTextContent()));
		}
		return sb.toString();
	}

	static String escapeText(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ------------------------------------------------------------------ attributes and children

	/** The attribute value, or null when the attribute is absent. */
	public static String getAttribute(Element e, String name) {
		return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public static boolean getBooleanAttribute(Element e, String name, boolean def) {
		String v = getAttribute(e, name);
		return v == null ? def : StringUtil.toBoolean(v);
	}

	/** The first direct child element with the tag name, or null. */
	public static Element getChildByTagName(Element parent, String name) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
				return (Element) n;
		return null;
	}

	public static ArrayList<Element> getChildrenByTagName(Element parent, String name) {
		ArrayList<Element> l = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
				l.add((Element) n);
		return l;
	}

	/** The first descendant element with the tag name, or null. */
	public static Element getElementByTagName(Document d, String name) {
		return d == null ? null : first(d.getElementsByTagName(name));
	}

	public static Element getElementByTagName(Element e, String name) {
		return e == null ? null : first(e.getElementsByTagName(name));
	}

	private static Element first(NodeList l) {
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	public static String getElementValueByTagName(Document d, String name) {
		return getText(getElementByTagName(d, name));
	}

	public static XMLElementIterator childElementIterator(Element e) {
		return new XMLElementIterator(e);
	}

	// ------------------------------------------------------------------ building

	public static Element newElement(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		return e;
	}

	/** Adds a child element holding the text (no text node when value is null). */
	public static Element createTextElement(Element parent, String name, String value) {
		Element e = newElement(parent, name);
		if (value != null)
			e.appendChild(parent.getOwnerDocument().createTextNode(stripNonValidXMLCharacters(value)));
		return e;
	}

	/** Adds the text element under the document's root element. */
	public static Element createTextElement(Document d, String name, String value) {
		return createTextElement(d.getDocumentElement(), name, value);
	}

	/** Appends copies of the nodes, taken from any document, to the parent. */
	public static void importNodeList(Element parent, NodeList nodes) {
		Document d = parent.getOwnerDocument();
		for (int i = 0; i < nodes.getLength(); i++)
			parent.appendChild(d.importNode(nodes.item(i), true));
	}

	/** Removes text children that hold only whitespace, all through the tree. */
	public static void stripWhiteSpace(Element e) {
		Node n = e.getFirstChild();
		while (n != null) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0)
				e.removeChild(n);
			else if (n.getNodeType() == Node.ELEMENT_NODE)
				stripWhiteSpace((Element) n);
			n = next;
		}
	}

	// ------------------------------------------------------------------ names and characters

	/** Drops characters that XML 1.0 does not allow. */
	public static String stripNonValidXMLCharacters(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
					|| Character.isSurrogate(c))
				sb.append(c);
		}
		return sb.toString();
	}

	public static boolean isValidName(String name) {
		if (name == null || name.length() == 0 || !isNameStart(name.charAt(0)))
			return false;
		for (int i = 1; i < name.length(); i++)
			if (!isNamePart(name.charAt(i)))
				return false;
		return !name.toLowerCase().startsWith("xml");
	}

	/** Replaces characters not allowed in an element name with '_'. */
	public static String cleanElementName(String name) {
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(i == 0 ? (isNameStart(c) ? c : '_') : (isNamePart(c) ? c : '_'));
		}
		return sb.toString();
	}

	/** A valid element name made from the text: bad characters become '_', and a bad start is prefixed. */
	public static String toValidElementName(String name) {
		if (name == null || name.length() == 0)
			return "_";
		String s = cleanElementName(name);
		if (!isNameStart(name.charAt(0)) && isNamePart(name.charAt(0)))
			s = "_" + name.charAt(0) + s.substring(1);
		if (s.toLowerCase().startsWith("xml"))
			s = "_" + s;
		return s;
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}
}
