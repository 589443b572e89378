/*
 * A monitored component on a TelleTix node, cached by TelleTixNodeCache.
 */
package com.quavonia.mid.probe.telletix;

public class TelleTixComponent {
    private final String fId;
    private final String fName;

    public TelleTixComponent(String id, String name) {
        fId = id;
        fName = name;
    }

    public String getId() { return fId; }
    public String getName() { return fName; }
}
