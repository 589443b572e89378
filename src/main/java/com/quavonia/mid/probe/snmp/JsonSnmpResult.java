/*
 * JSON form of an SNMP probe: the OID spec list arrives as a JSON array of spec lines (see
 * OIDSpec), and the walked result document is turned into nested JSON objects (element names as
 * keys, text values as strings, repeated names as arrays). The var bind count is the number of
 * text values.
 */
package com.quavonia.mid.probe.snmp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JsonSnmpResult {
    private final OIDSpecCollection fSpecs = new OIDSpecCollection();
    private String fJson;
    private int fVarBindCount;

    public JsonSnmpResult(String oidSpecList) throws JSONException {
        JSONArray specs = new JSONArray(oidSpecList);
        for (int i = 0; i < specs.length(); i++) {
            OIDSpec spec = new OIDSpec(specs.getString(i));
            if (spec.isValid())
                fSpecs.add(spec);
        }
    }

    public OIDSpecCollection getOidSpecCollection() {
        return fSpecs;
    }

    public void build(Document doc) throws JSONException {
        fVarBindCount = 0;
        Element root = doc.getDocumentElement();
        JSONObject json = new JSONObject();
        json.put(root.getNodeName(), toJson(root));
        fJson = json.toString();
    }

    private Object toJson(Element e) throws JSONException {
        JSONObject obj = new JSONObject();
        boolean hasChildElements = false;
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            hasChildElements = true;
            obj.accumulate(n.getNodeName(), toJson((Element) n));
        }
        if (hasChildElements)
            return obj;
        fVarBindCount++;
        return e.getTextContent();
    }

    public int getVarBindCount() {
        return fVarBindCount;
    }

    public String getJsonString() {
        return fJson;
    }
}
