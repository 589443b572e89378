/*
 * Writes the installer's form values into the parameter elements of a JDOM config document. The
 * constructor queues one new parameter element for each non-null value in the data holder.
 * updateParameters then walks the existing elements and overwrites the value of each one whose
 * name matches a known key, ignoring case. It drops that key from the queue, so only values with
 * no existing element are appended at the end. Proxy keys are rewritten only when the use-proxy
 * value parses as true.
 */
package com.quavonia.mid.installer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Class to update config.xml file parameters.
 */
public class ConfigFileParameterUpdater {

    /**
     * Private member variables
     */
    private boolean fUseProxy = false;
    private static final String URL_ATTR = "url";
    private static final String USER_ATTR = "mid.instance.username";
    private static final String PASSWORD_ATTR = "mid.instance.password";
    private static final String NAME_ATTR = "name";

    private static final String USE_PROXY_ATTR = "mid.proxy.use_proxy";
    private static final String PROXY_HOST_ATTR = "mid.proxy.host";
    private static final String PROXY_PORT_ATTR = "mid.proxy.port";
    private static final String PROXY_USER_ATTR = "mid.proxy.username";
    private static final String PROXY_PASSWORD_ATTR = "mid.proxy.password";

    /**
     * Pending elements not yet matched to an existing element. updateParameters appends whatever
     * is left.
     */
    private ArrayList<Element> fList = new ArrayList<>(10);

    private ConfigurationDataHolder fDataHolder;

    public ConfigFileParameterUpdater(ConfigurationDataHolder dataHolder) {
        fDataHolder = dataHolder;
        if (dataHolder.getInstanceUrl() != null)
            fList.add(createElement(URL_ATTR, dataHolder.getInstanceUrl()));
        if (dataHolder.getInstanceUser() != null)
            fList.add(createElement(USER_ATTR, dataHolder.getInstanceUser()));
        if (dataHolder.getInstancePassword() != null)
            fList.add(createElement(PASSWORD_ATTR, dataHolder.getInstancePassword()));
        if (dataHolder.getUseProxy() != null) {
            fList.add(createElement(USE_PROXY_ATTR, dataHolder.getUseProxy()));
            // Boolean.parseBoolean returns true only for "true" in any letter case, so values like
            // "yes" or "1" leave proxy updating off.
            fUseProxy = Boolean.parseBoolean(dataHolder.getUseProxy());
        } if (dataHolder.getProxyHost() != null)
            fList.add(createElement(PROXY_HOST_ATTR, dataHolder.getProxyHost()));
        if (dataHolder.getProxyPort() != null)
            fList.add(createElement(PROXY_PORT_ATTR, dataHolder.getProxyPort()));
        if (dataHolder.getProxyUser() != null)
            fList.add(createElement(PROXY_USER_ATTR, dataHolder.getProxyUser()));
        if (dataHolder.getProxyPassword() != null)
            fList.add(createElement(PROXY_PASSWORD_ATTR, dataHolder.getProxyPassword()));
    }

    /**
     * Example: with a URL and user set, use-proxy "false", and a list holding url and name
     * elements. url gets the new value and leaves the queue, and name gets the server name. The
     * queued user and use-proxy elements are then appended. The list must support add.
     */
    public void updateParameters(List<Element> list) {
        for(Element element: list) {
            String nameAttributeValue = element.getAttributeValue("name");
            if (nameAttributeValue.equalsIgnoreCase(URL_ATTR)) {
                element.setAttribute("value", fDataHolder.getInstanceUrl());
                remove(URL_ATTR);
            } else if (nameAttributeValue.equalsIgnoreCase(USER_ATTR)) {
                element.setAttribute("value", fDataHolder.getInstanceUser());
                remove(USER_ATTR);
            } else if (nameAttributeValue.equalsIgnoreCase(PASSWORD_ATTR)) {
                element.setAttribute("value", fDataHolder.getInstancePassword());
                remove(PASSWORD_ATTR);
            } else if (nameAttributeValue.equalsIgnoreCase(NAME_ATTR)) {
                // No name element is ever queued, so an existing name parameter is updated in
                // place but never appended.
                element.setAttribute("value", fDataHolder.getMidServerName());
                remove(NAME_ATTR);
            } else if (nameAttributeValue.equalsIgnoreCase(USE_PROXY_ATTR)) {
                if (fDataHolder.getUseProxy() != null)
                    element.setAttribute("value", fDataHolder.getUseProxy());
                remove(USE_PROXY_ATTR);
            }

            // Without proxy use, the proxy branch is skipped and any queued entry with this
            // element's name is dropped. Existing proxy elements therefore keep their current
            // values instead of gaining a duplicate.
            if(!fUseProxy) {
                remove(nameAttributeValue);
                continue;
            }

            if (nameAttributeValue.equalsIgnoreCase(PROXY_HOST_ATTR)) {
                element.setAttribute("value", fDataHolder.getProxyHost());
                remove(PROXY_HOST_ATTR);
            } else if (nameAttributeValue.equalsIgnoreCase(PROXY_PORT_ATTR)) {
                element.setAttribute("value", fDataHolder.getProxyPort());
                remove(PROXY_PORT_ATTR);
            } else if (nameAttributeValue.equalsIgnoreCase(PROXY_USER_ATTR)) {
                element.setAttribute("value", fDataHolder.getProxyUser());
                remove(PROXY_USER_ATTR);
            } else if (nameAttributeValue.equalsIgnoreCase(PROXY_PASSWORD_ATTR)) {
                element.setAttribute("value", fDataHolder.getProxyPassword());
                remove(PROXY_PASSWORD_ATTR);
            }
        }

        // Anything still queued had no matching element and is added after the existing ones.
        for(Element e: fList) {
            list.add(e);
        }
    }

    /**
     * Builds a parameter element with an empty namespace URI, carrying name and value attributes.
     */
    private Element createElement(String name, String value) {
        Element element = new Element("parameter","");
        element.setAttribute("name", name);
        element.setAttribute("value", value);
        return element;

    }

    /**
     * Deletes every queued element whose name matches, ignoring case.
     */
    private void remove(String name) {
        int i;
        Element element;
        // The index advances only when nothing is removed, because a removal shifts the next
        // element into slot i. For example, with queue [a, b, b, c] and name b, i stays at 1 twice
        // and then reaches c.
        for (i = 0; i < fList.size();) {
            element = fList.get(i);
            if (element.getAttribute("name").getValue().equalsIgnoreCase(name)) {
                fList.remove(element);
            }
            else
                i++;
        }
    }
}
