/*
 * The columns of a table OID spec, split into normal columns and filter columns.
 */
package com.quavonia.mid.probe.snmp;

import java.util.ArrayList;
import java.util.Iterator;

public class OIDChildren {
    private final ArrayList<OIDChild> fNormal = new ArrayList<OIDChild>();
    private final ArrayList<OIDChild> fFilter = new ArrayList<OIDChild>();

    public void add(OIDChild child) {
        (child.isFilter() ? fFilter : fNormal).add(child);
    }

    public ArrayList getNormalChildren() {
        return fNormal;
    }

    public ArrayList getFilterChildren() {
        return fFilter;
    }

    public Iterator iteratorNormal() {
        return fNormal.iterator();
    }

    public Iterator iteratorFilter() {
        return fFilter.iterator();
    }

    public boolean isEmpty() {
        return fNormal.isEmpty() && fFilter.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (OIDChild c : fNormal)
            sb.append(sb.length() > 0 ? "," : "").append(c);
        for (OIDChild c : fFilter)
            sb.append(sb.length() > 0 ? "," : "").append(c);
        return sb.toString();
    }
}
