/*
 * One CIM instance found by a query: its class, its property values (a String, or a List of
 * Strings for array properties; null when unset) and its instance name as CIM-XML, which later
 * association steps send back to the server.
 */
package com.draritra.cimiql.result;

import java.util.LinkedHashMap;
import java.util.Map;

public class CimInstance {
    private final String fClassName;
    private final String fInstanceNameXml;
    private final Map<String, Object> fProperties = new LinkedHashMap<String, Object>();

    public CimInstance(String className, String instanceNameXml) {
        fClassName = className;
        fInstanceNameXml = instanceNameXml;
    }

    public String getClassName() {
        return fClassName;
    }

    public String getInstanceNameXml() {
        return fInstanceNameXml;
    }

    public Map<String, Object> getProperties() {
        return fProperties;
    }
}
