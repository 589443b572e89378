/*
 * Indents JSON and XML responses for display.
 */
package com.draritra.sw.kb;

import com.draritra.sw.util.JSONUtil;
import com.draritra.sw.util.XmlUtil;
import com.fasterxml.jackson.databind.SerializationFeature;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.StringWriter;

public class ResultPrettifier {

    public static String jsonToPrettyString(String json) {
        try {
            Object tree = JSONUtil.mapper().readTree(json);
            return JSONUtil.mapper().writer().with(SerializationFeature.INDENT_OUTPUT).writeValueAsString(tree);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String xmlToPrettyString(String xml) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(XmlUtil.safeLoadXml(xml)), new StreamResult(w));
            return w.toString();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
