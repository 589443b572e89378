/*
 * One step of a parsed CIM query (a class or an intrinsic method call). Its first decorator is
 * the step's root token, which may carry the PropertyToken that selects the reported property. A
 * step builds the WBEM requests it needs from the instances found by the step before it, and turns
 * each WBEM reply into a CimQueryResult.
 */
package com.quavonia.mid.probe.cim;

import com.quavonia.mid.probe.cim.result.CimQueryResult;
import com.quavonia.mid.probe.cim.token.instance.PropertyToken;
import com.quavonia.mid.probe.cim.wbem.WbemQuery;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class TokenNode extends Token {

	private final int fIndex;
	private String fQuery;

	protected TokenNode(String name, int index) {
		super(name);
		fIndex = index;
		addDecorator(new Token(name));
	}

	/** Position of the step in its query; 0 is the first step. */
	public int getIndex() {
		return fIndex;
	}

	public String getQuery() {
		return fQuery;
	}

	public void setQuery(String query) {
		fQuery = query;
	}

	/** The property selected for this step, or null for all properties. */
	public String getProperty() {
		PropertyToken p = getDecorators().get(0).findDecorator(PropertyToken.class);
		return p == null ? null : p.getName();
	}

	public void validate() throws CimQueryException {
		int properties = 0;
		for (Token t : getDecorators().get(0).getDecorators())
			if (t instanceof PropertyToken)
				properties++;
		if (properties > 1)
			throw new CimQueryException(this, "Syntax error: more than one property selected.");
	}

	/**
	 * The WBEM requests for this step; parentResult holds the instances of the step before, or is
	 * null for the first step. The namespace is left unset for the caller to fill in.
	 */
	public abstract List<WbemQuery> buildWbemQueries(CimQueryResult parentResult);

	/** Whether a found instance belongs in this step's result. */
	protected boolean accept(CimQueryResult.Instance instance) {
		return true;
	}

	/** Reads the IRETURNVALUE element of a WBEM reply into a result of this step. */
	public CimQueryResult getResult(Element response) {
		CimQueryResult result = new CimQueryResult(fQuery, getName(), getProperty());
		for (Element e : children(response, null)) {
			CimQueryResult.Instance instance = readObject(e);
			if (instance != null && accept(instance))
				result.addInstance(instance);
		}
		return result;
	}

	private static CimQueryResult.Instance readObject(Element e) {
		String tag = e.getTagName();
		if ("VALUE.NAMEDINSTANCE".equals(tag) || "VALUE.OBJECTWITHPATH".equals(tag)
				|| "VALUE.INSTANCEWITHPATH".equals(tag)) {
			Element name = child(e, "INSTANCENAME");
			Element path = child(e, "INSTANCEPATH");
			if (name == null && path != null)
				name = child(path, "INSTANCENAME");
			Element instance = child(e, "INSTANCE");
			if (instance != null)
				return readInstance(instance, name);
			Element cls = child(e, "CLASS");
			return cls == null ? null : readClass(cls);
		}
		if ("INSTANCE".equals(tag))
			return readInstance(e, null);
		if ("CLASS".equals(tag))
			return readClass(e);
		if ("INSTANCENAME".equals(tag))
			return readName(e);
		if ("OBJECTPATH".equals(tag) || "INSTANCEPATH".equals(tag)) {
			Element path = "OBJECTPATH".equals(tag) ? child(e, "INSTANCEPATH") : e;
			Element name = path == null ? null : child(path, "INSTANCENAME");
			return name == null ? null : readName(name);
		}
		return null;
	}

	private static CimQueryResult.Instance readInstance(Element instance, Element name) {
		CimQueryResult.Instance result = new CimQueryResult.Instance(instance.getAttribute("CLASSNAME"), name);
		for (Element p : children(instance, null)) {
			String tag = p.getTagName();
			Object value = null;
			if ("PROPERTY".equals(tag)) {
				Element v = child(p, "VALUE");
				value = v == null ? null : v.getTextContent();
			} else if ("PROPERTY.ARRAY".equals(tag)) {
				Element array = child(p, "VALUE.ARRAY");
				if (array != null) {
					List<String> values = new ArrayList<String>();
					for (Element v : children(array, null))
						values.add(v.getTextContent());
					value = values;
				}
			} else if ("PROPERTY.REFERENCE".equals(tag)) {
				Element ref = child(p, "VALUE.REFERENCE");
				Element refName = ref == null ? null : findName(ref);
				value = refName == null ? null : pathOf(refName);
			} else {
				continue;
			}
			result.getProperties().put(p.getAttribute("NAME"), value);
		}
		return result;
	}

	/** A class definition: each property name with its CIM type. */
	private static CimQueryResult.Instance readClass(Element cls) {
		CimQueryResult.Instance result = new CimQueryResult.Instance(cls.getAttribute("NAME"), null);
		for (Element p : children(cls, null))
			if (p.getTagName().startsWith("PROPERTY"))
				result.getProperties().put(p.getAttribute("NAME"),
						p.hasAttribute("TYPE") ? p.getAttribute("TYPE") : p.getAttribute("REFERENCECLASS"));
		return result;
	}

	/** An instance known only by its name: its key bindings are its properties. */
	private static CimQueryResult.Instance readName(Element name) {
		CimQueryResult.Instance result = new CimQueryResult.Instance(name.getAttribute("CLASSNAME"), name);
		for (Element kb : children(name, "KEYBINDING")) {
			Element ref = child(kb, "VALUE.REFERENCE");
			Element refName = ref == null ? null : findName(ref);
			result.getProperties().put(kb.getAttribute("NAME"), refName == null ? kb.getTextContent() : pathOf(refName));
		}
		return result;
	}

	private static Element findName(Element ref) {
		return ref.getElementsByTagName("INSTANCENAME").getLength() == 0 ? null
				: (Element) ref.getElementsByTagName("INSTANCENAME").item(0);
	}

	/** An instance name as text, e.g. CIM_Disk.DeviceID="0",SystemName="h". */
	public static String pathOf(Element name) {
		StringBuilder sb = new StringBuilder(name.getAttribute("CLASSNAME"));
		List<Element> keys = children(name, "KEYBINDING");
		for (int i = 0; i < keys.size(); i++) {
			Element ref = child(keys.get(i), "VALUE.REFERENCE");
			Element refName = ref == null ? null : findName(ref);
			String value = refName == null ? keys.get(i).getTextContent() : pathOf(refName);
			sb.append(i == 0 ? '.' : ',').append(keys.get(i).getAttribute("NAME")).append("=\"").append(value).append('"');
		}
		return sb.toString();
	}

	/**
	 * Sets an instance-name parameter of a request to the given instance's name, copying its key
	 * bindings as the server sent them (plain values and references alike).
	 */
	protected static void addInstanceNameParameter(WbemQuery query, String parameter, CimQueryResult.Instance instance) {
		query.addInstanceNameParameter(parameter, instance.getClassName());
		Element name = instance.getNameElement();
		if (name == null)
			return;
		Element target = null;
		for (Element kb : children(name, "KEYBINDING"))
			target = query.addKeyBindingParameter(parameter, kb.getAttribute("NAME"), "");
		if (target == null)
			return;
		while (target.hasChildNodes())
			target.removeChild(target.getFirstChild());
		for (Node n = name.getFirstChild(); n != null; n = n.getNextSibling())
			target.appendChild(target.getOwnerDocument().importNode(n, true));
	}

	protected static Element child(Element parent, String tag) {
		List<Element> list = children(parent, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Child elements of parent, all or only those with the given tag. */
	protected static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName())))
				list.add((Element) n);
		return list;
	}
}
