/*
 * The numeric OIDs of the table specs of a collection, for finding which table (if any) a walked
 * OID belongs to.
 */
package com.quavonia.mid.probe.snmp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OIDPrefixTree {
    private final List<int[]> fPrefixes = new ArrayList<int[]>();

    public OIDPrefixTree(OIDSpecCollection specs) {
        Iterator it = specs.iterator();
        while (it.hasNext()) {
            OIDSpec spec = (OIDSpec) it.next();
            if (spec.getType() == OIDSpecType.TABLE && spec.getOID().isValid())
                fPrefixes.add(spec.getOID().getNumericIDs());
        }
    }

    /**
     * Length of the longest table OID the identifiers start with (so the identifiers are a column
     * of that table), or 0 when they belong to no table.
     */
    public int findPrefixPos(int[] idents) {
        int best = 0;
        for (int[] p : fPrefixes) {
            if (p.length >= idents.length || p.length <= best)
                continue;
            boolean match = true;
            for (int i = 0; i < p.length && match; i++)
                match = p[i] == idents[i];
            if (match)
                best = p.length;
        }
        return best;
    }
}
