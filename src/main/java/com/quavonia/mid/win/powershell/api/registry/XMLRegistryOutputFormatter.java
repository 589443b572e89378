package com.quavonia.mid.win.powershell.api.registry;

import com.glide.util.XMLDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Formats the output of registry sub key queries in Registry Probes.
 * e.g. Formats the output of Get-Item to XML
 */
public class XMLRegistryOutputFormatter {

    private static final String	ROOT	= "Registry";

    private static final String	KEY		= "key";

    private static final String	VALUE	= "value";

    private static final String	NAME	= "name";

    private static final String	TYPE	= "type";

    private static final String	DATA	= "data";

    private static final Pattern LIST_PATTERN = Pattern.compile("^([^R\\s]\\w+)\\s+:([^\\n]*)$", Pattern.MULTILINE);

    public static List<String> processRegistryQueryResult(XMLDocument doc, String result, String keyPath, List<String> leaves) {
        List<RegistryOutputBean> leafValueArr = new ArrayList<RegistryOutputBean>();
        List<RegistryOutputBean> rOBArr = processRawResult(result);
        for (RegistryOutputBean r : rOBArr) {
          if (leaves.contains(r.getName())) {
            leafValueArr.add(r);
          }
        }
        return processRegistryQueryResult(doc, leafValueArr, keyPath);
    }
    public static List<String> processRegistryQueryResult(XMLDocument doc, String result, String keyPath) {
        return processRegistryQueryResult(doc, processRawResult(result), keyPath);
    }
    /*
     * Takes MID Server formatted XML document and appends registry values/subkeys from a Registry Query.
     * The query and its results can be more than one key deep so we need to loop until we locate the
     * reference node at the bottom of the tree.
     *
     *  - result is an array of RegistryOutputBeans
     */
    private static List<String> processRegistryQueryResult(XMLDocument doc, List<RegistryOutputBean> result, String keyPath) {
        initializeDocument(doc);
        List<String> subKeys = new ArrayList<String>();
        String[] regPath = keyPath.split("\\\\");
        for (int h = 0; h < regPath.length; h++) {
            String regPathFragment = regPath[h];
            boolean regPathFragmentExists = false;
            // Ensure the registry path fragments are built into the hierarchy
            NodeList nodes = doc.getCurrentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getAttributes().getNamedItem(NAME).getNodeValue().equals(regPathFragment)) {
                    doc.setCurrent((Element) nodes.item(i));
                    regPathFragmentExists = true;
                }
            }
            if (!regPathFragmentExists) {
                Element tmp = doc.createElement(KEY);
                tmp.setAttribute(NAME, regPathFragment);
                doc.setCurrent(tmp);
            }
            if (h == regPath.length - 1) {
                // Arrive at the reference node
                for (RegistryOutputBean r : result) {
                    if (!r.getType().toLowerCase().equals(KEY)) {
                        Element el = doc.createElement(VALUE);
                        el.setAttribute(NAME, r.getName());
                        el.setAttribute(TYPE, r.getType());
                        el.setAttribute(DATA, r.getValue());
                    } else {
                        Element el = doc.createElement(KEY);
                        el.setAttribute(NAME, r.getName());
                        subKeys.add(keyPath + "\\" + r.getName());
                    }
                }
            }
        }
        return subKeys;
    }

    /*
     * Parses the command's raw output line by line and finds the property type of each line.
     * Properties are collected into a bean; when a property of type value is reached the bean
     * is added to the result array and a new bean is started.
     */
    public static List<RegistryOutputBean> processRawResult(String cmdOut) {
        Matcher m = LIST_PATTERN.matcher(cmdOut);
        List<RegistryOutputBean> rOBArr = new ArrayList<RegistryOutputBean>();
        RegistryOutputBean b = new RegistryOutputBean();
        while (m.find()) {
          String property = m.group(1).trim().toLowerCase();
          String value = m.group(2).trim();
          b.setProperty(RegistryOutputBean.PropertyType.getByName(property), value);
          if (property.equals(VALUE)) {
            rOBArr.add(b);
            b = new RegistryOutputBean();
          }
        }

        return rOBArr;
    }

    protected static void initializeDocument(XMLDocument doc) {
        doc.setCurrent(doc.getDocumentElement());
        Element elRegRoot = doc.getElementByTagName(ROOT);
        if (elRegRoot == null) {
            doc.createElement(ROOT);
        }
    }

}
