/*
 * Reads the XML the registry PowerShell scripts return: <key name=".."> elements holding
 * <value name="..">data</value> children, plus <error>/<Warning> elements for failures.
 */
package com.draritra.sw.providers.wmi;

import com.draritra.sw.commands.CommandResultTableImpl;
import com.draritra.sw.commands.ObjectReferenceImpl;
import com.draritra.sw.dto.CommandResultTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.Serializable;

public class PowerShellRegistryResponseParser {

    private final Document doc;

    public PowerShellRegistryResponseParser(Document doc) {
        this.doc = doc;
    }

    /** The texts of all elements with the given tag, one per line; empty when there are none. */
    public String getPowershelErrors(String tag) {
        StringBuilder sb = new StringBuilder();
        NodeList nodes = doc.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            String t = nodes.item(i).getTextContent();
            if (t != null && !t.trim().isEmpty())
                sb.append(sb.length() > 0 ? "\n" : "").append(t.trim());
        }
        return sb.toString();
    }

    /**
     * One row per key with its values (and the key name under "key"). For a single key without
     * wildcard, a single requested value is returned as its text and otherwise the row itself.
     */
    public Serializable parseRegistryDoc(String[] valueNames, boolean wildcard, boolean keepEmpty) {
        CommandResultTable table = new CommandResultTableImpl();
        NodeList keys = doc.getElementsByTagName("key");
        for (int i = 0; i < keys.getLength(); i++) {
            Element key = (Element) keys.item(i);
            ObjectReferenceImpl row = new ObjectReferenceImpl();
            row.setFieldValue("key", key.getAttribute("name"));
            NodeList children = key.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node n = children.item(j);
                if (n instanceof Element && "value".equals(n.getNodeName())) {
                    String text = n.getTextContent();
                    if (keepEmpty || (text != null && !text.isEmpty()))
                        row.setFieldValue(((Element) n).getAttribute("name"), text);
                }
            }
            table.add(row);
        }
        if (wildcard || table.size() != 1)
            return table;
        if (valueNames != null && valueNames.length == 1)
            return table.get(0).getFieldValue(valueNames[0]);
        return table.get(0);
    }
}
