/*
 * Files users uploaded to the pattern library, as listed by the instance: file name to content.
 */
package com.draritra.sw.kb;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Map;

public class UserUploadedFilesHelper {

    private final Map<String, String> files = new HashMap<String, String>();

    /** Reads elements carrying a "name" attribute; their text is the file content. */
    public UserUploadedFilesHelper(Document doc) {
        if (doc == null)
            return;
        NodeList nodes = doc.getElementsByTagName("*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if (e.hasAttribute("name"))
                files.put(e.getAttribute("name"), e.getTextContent());
        }
    }

    public String getFileContent(String name) {
        return files.get(name);
    }
}
