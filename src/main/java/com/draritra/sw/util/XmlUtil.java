/*
 * XML parsing into DOM documents; the safe variant refuses DOCTYPE declarations and external
 * entities.
 */
package com.draritra.sw.util;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;

public class XmlUtil {

    public static Document loadXml(String xml) {
        return parse(xml, false);
    }

    public static Document safeLoadXml(String xml) {
        return parse(xml, true);
    }

    private static Document parse(String xml, boolean safe) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            if (safe) {
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                f.setFeature("http://xml.org/sax/features/external-general-entities", false);
                f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                f.setExpandEntityReferences(false);
            }
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid XML: " + e.getMessage(), e);
        }
    }
}
