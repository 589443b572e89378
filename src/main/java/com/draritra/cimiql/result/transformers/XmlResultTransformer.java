/*
 * Renders query results as XML:
 * <cimqueryset><cimquery name="..."><query>statement</query><error>...</error>
 * <instance class="CIM_X"><property name="P">v</property><property name="A" array="true">
 * <value>v1</value>...</property></instance>...</cimquery>...</cimqueryset>.
 * Where a statement selects one property, only that property is listed per instance.
 */
package com.draritra.cimiql.result.transformers;

import com.draritra.cimiql.result.CimInstance;
import com.draritra.cimiql.result.CimResult;

import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlResultTransformer {

    public Document transform(List<CimResult> results) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Element root = (Element) doc.appendChild(doc.createElement("cimqueryset"));
        for (CimResult r : results) {
            Element query = (Element) root.appendChild(doc.createElement("cimquery"));
            if (r.getName() != null)
                query.setAttribute("name", r.getName());
            query.appendChild(doc.createElement("query")).setTextContent(r.getStatement());
            if (r.getError() != null)
                query.appendChild(doc.createElement("error")).setTextContent(r.getError());
            for (CimInstance i : r.getInstances()) {
                Element instance = (Element) query.appendChild(doc.createElement("instance"));
                instance.setAttribute("class", i.getClassName());
                for (Map.Entry<String, Object> p : i.getProperties().entrySet()) {
                    if (r.getProperty() != null && !r.getProperty().equalsIgnoreCase(p.getKey()))
                        continue;
                    Element property = (Element) instance.appendChild(doc.createElement("property"));
                    property.setAttribute("name", p.getKey());
                    if (p.getValue() instanceof List) {
                        property.setAttribute("array", "true");
                        for (Object v : (List<?>) p.getValue())
                            property.appendChild(doc.createElement("value")).setTextContent(String.valueOf(v));
                    } else if (p.getValue() != null) {
                        property.setTextContent(p.getValue().toString());
                    }
                }
            }
        }
        return doc;
    }
}
