/*
 * Stand-in for the storage vendor's manageability SDK (not served by any registry): one element of
 * the XML API, with a name, attributes, text content and child elements. toXml writes it for a
 * request; fromXml reads a response element.
 */
package netapp.manage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NaElement {

	private final String fName;
	private final Map<String, String> fAttributes = new LinkedHashMap<String, String>();
	private final List<NaElement> fChildren = new ArrayList<NaElement>();
	private String fContent = "";

	public NaElement(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public String getAttr(String name) {
		return fAttributes.get(name);
	}

	public String getContent() {
		return fContent;
	}

	public String getChildContent(String name) {
		for (NaElement child : fChildren)
			if (child.fName.equals(name))
				return child.fContent;
		return null;
	}

	String toXml() {
		StringBuilder sb = new StringBuilder("<").append(fName).append('>');
		sb.append(escape(fContent));
		for (NaElement child : fChildren)
			sb.append(child.toXml());
		return sb.append("</").append(fName).append('>').toString();
	}

	static NaElement fromXml(Element element) {
		NaElement result = new NaElement(element.getTagName());
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attr = element.getAttributes().item(i);
			result.fAttributes.put(attr.getNodeName(), attr.getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				result.fChildren.add(fromXml((Element) n));
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(n.getNodeValue());
		}
		result.fContent = text.toString().trim();
		return result;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
