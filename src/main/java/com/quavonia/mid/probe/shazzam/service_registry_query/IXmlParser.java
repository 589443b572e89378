/*
 * Builds a service-registry query from its element in a port-probe specification.
 */
package com.quavonia.mid.probe.shazzam.service_registry_query;

import com.quavonia.mid.probe.shazzam.IServiceRegistryQuery;

import org.w3c.dom.Element;

public interface IXmlParser {
    IServiceRegistryQuery decode(Element xml);
}
