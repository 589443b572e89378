/*
 * Builds pipeline components from payload XML. Each element of the asked-for name becomes an
 * instance of the class its type attribute names (looked up as given, then under the pipeline
 * package and its command and streaming subpackages, also with an "Impl" suffix). The element's
 * other attributes and its text-only child elements become the component's parameters, and the
 * element is kept so that the components nested in it can be read afterwards.
 */
package com.draritra.core_automation_common.pipeline;

import com.draritra.automation_common.integration.exceptions.InvalidComponentParameterException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ECCQueueDeserializer {
	private static final String[] SUBPACKAGES = { "", ".command", ".streaming" };
	private final String fPackage;
	private final Map<IComponent, NodeList> fNodeMap = new LinkedHashMap<IComponent, NodeList>();

	public ECCQueueDeserializer(String componentPackage) {
		fPackage = componentPackage;
	}

	/** @return each component built so far with the element it came from (a copy) */
	public Map<IComponent, NodeList> getNodeMap() {
		return new LinkedHashMap<IComponent, NodeList>(fNodeMap);
	}

	public <T extends IComponent> void deserialize(NodeList nodes, List<? super T> target, String elementName,
			String typeAttribute, Class<T> type) throws InvalidComponentParameterException {
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (!(node instanceof Element) || !elementName.equals(node.getNodeName()))
				continue;
			final Element element = (Element) node;
			T component = create(element.getAttribute(typeAttribute), type);
			Map<String, String> params = new HashMap<String, String>();
			NamedNodeMap attributes = element.getAttributes();
			for (int a = 0; a < attributes.getLength(); a++)
				if (!typeAttribute.equals(attributes.item(a).getNodeName()))
					params.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
			for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling())
				if (c instanceof Element && !hasChildElement(c))
					params.put(c.getNodeName(), c.getTextContent());
			component.setParameters(params);
			target.add(component);
			fNodeMap.put(component, new NodeList() {
				public Node item(int index) {
					return index == 0 ? element : null;
				}

				public int getLength() {
					return 1;
				}
			});
		}
	}

	private static boolean hasChildElement(Node n) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				return true;
		return false;
	}

	private <T> T create(String typeName, Class<T> type) throws InvalidComponentParameterException {
		if (typeName == null || typeName.isEmpty())
			throw new InvalidComponentParameterException("Pipeline component without a type");
		for (String sub : SUBPACKAGES) {
			for (String suffix : new String[] { "", "Impl" }) {
				String name = (sub.isEmpty() && typeName.contains(".") ? "" : fPackage + sub + ".") + typeName + suffix;
				Class<?> c;
				try {
					c = Class.forName(name);
				} catch (ClassNotFoundException e) {
					continue;
				}
				if (!type.isAssignableFrom(c) || java.lang.reflect.Modifier.isAbstract(c.getModifiers()))
					continue;
				try {
					return type.cast(c.newInstance());
				} catch (InstantiationException | IllegalAccessException e) {
					throw new InvalidComponentParameterException("Cannot create " + name + ": " + e);
				}
			}
		}
		throw new InvalidComponentParameterException("Unknown " + type.getSimpleName() + " type: " + typeName);
	}
}
