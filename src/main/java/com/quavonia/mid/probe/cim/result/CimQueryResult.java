/*
 * The instances found by one CIM query step (or a whole query), without duplicates, or the
 * warning of a request that failed. toXml writes it as
 * <cimquery><query>..</query><error>..</error><instance class=".." id="path"><property name=".."
 * type="string" plural="false">v</property>...</instance>...</cimquery>; when a property was
 * selected only that property is written.
 */
package com.quavonia.mid.probe.cim.result;

import com.glide.util.XMLUtil;
import com.quavonia.mid.probe.cim.CimQuery;
import com.quavonia.mid.probe.cim.TokenNode;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class CimQueryResult {

	/** One CIM instance (or class definition): class, instance name element and properties. */
	public static final class Instance {
		private final String fClassName;
		private final Element fName;
		private final Map<String, Object> fProperties = new LinkedHashMap<String, Object>();

		public Instance(String className, Element name) {
			fClassName = className;
			fName = name;
		}

		public String getClassName() {
			return fClassName;
		}

		/** The INSTANCENAME element the server gave, or null. */
		public Element getNameElement() {
			return fName;
		}

		/** Values are a String, a List of String (arrays) or null. */
		public Map<String, Object> getProperties() {
			return fProperties;
		}

		public String getPath() {
			return fName == null ? null : TokenNode.pathOf(fName);
		}

		/** The value of a property, matched without regard to case. */
		public Object getProperty(String name) {
			for (Map.Entry<String, Object> e : fProperties.entrySet())
				if (e.getKey().equalsIgnoreCase(name))
					return e.getValue();
			return null;
		}
	}

	private final String fQuery;
	private String fName;
	private String fProperty;
	private String fWarning;
	private final Map<String, Instance> fInstances = new LinkedHashMap<String, Instance>();

	public CimQueryResult(String query) {
		fQuery = query;
	}

	public CimQueryResult(String query, String name, String property) {
		fQuery = query;
		fName = name;
		fProperty = property;
	}

	/** A failed request of the step name. */
	public CimQueryResult(String query, String name, Exception e) {
		fQuery = query;
		fName = name;
		fWarning = e.getMessage();
	}

	public void addInstance(Instance instance) {
		String path = instance.getPath();
		fInstances.put(path != null ? path : "#" + fInstances.size(), instance);
	}

	public Collection<Instance> getInstances() {
		return fInstances.values();
	}

	public String getWarning() {
		return fWarning;
	}

	/** Adds the other result's instances; the first warning and selected property are kept. */
	public void merge(CimQueryResult other) {
		for (Instance i : other.fInstances.values())
			addInstance(i);
		if (fWarning == null)
			fWarning = other.fWarning;
		if (fName == null)
			fName = other.fName;
		if (fProperty == null)
			fProperty = other.fProperty;
	}

	public void toXml(Element parent) {
		Element cimquery = XMLUtil.newElement(parent, "cimquery");
		XMLUtil.createTextElement(cimquery, "query", fQuery);
		if (fWarning != null)
			XMLUtil.createTextElement(cimquery, "error", fWarning);
		for (Instance instance : fInstances.values()) {
			Element ie = XMLUtil.newElement(cimquery, "instance");
			ie.setAttribute("class", instance.getClassName());
			if (instance.getPath() != null)
				ie.setAttribute(CimQuery.ATTRIBUTE_ID, instance.getPath());
			for (Map.Entry<String, Object> p : instance.getProperties().entrySet()) {
				if (fProperty != null && !fProperty.equalsIgnoreCase(p.getKey()))
					continue;
				Element pe = XMLUtil.newElement(ie, "property");
				pe.setAttribute("name", p.getKey());
				pe.setAttribute(CimQuery.ATTRIBUTE_TYPE, CimQuery.ATTRIBUTE_VALUE_STRING);
				boolean plural = p.getValue() instanceof List;
				pe.setAttribute(CimQuery.ATTRIBUTE_PLURAL, plural ? CimQuery.ATTRIBUTE_VALUE_TRUE : CimQuery.ATTRIBUTE_VALUE_FALSE);
				if (plural) {
					for (Object v : (List<?>) p.getValue())
						XMLUtil.createTextElement(pe, "value", String.valueOf(v));
				} else if (p.getValue() != null) {
					pe.setTextContent(p.getValue().toString());
				}
			}
		}
	}
}
