/*
 * One registry entry parsed from a registry query's list output: name, type and data.
 */
package com.quavonia.mid.win.powershell.api.registry;

public class RegistryOutputBean {
    public enum PropertyType {
        NAME, TYPE, VALUE;

        /** The property named by a list label ("name", "type", "value"), or null. */
        public static PropertyType getByName(String name) {
            for (PropertyType t : values())
                if (t.name().equalsIgnoreCase(name))
                    return t;
            return null;
        }
    }

    private String fName = "";
    private String fType = "";
    private String fValue = "";

    public void setProperty(PropertyType property, String value) {
        if (property == PropertyType.NAME)
            fName = value;
        else if (property == PropertyType.TYPE)
            fType = value;
        else if (property == PropertyType.VALUE)
            fValue = value;
    }

    public String getName() { return fName; }
    public String getType() { return fType; }
    public String getValue() { return fValue; }
}
