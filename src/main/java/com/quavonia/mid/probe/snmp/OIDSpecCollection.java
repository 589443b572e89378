/*
 * Keeps a set of OIDSpec objects behind the raw Collection interface, filled one by one through
 * add or by parsing multi-line text in the String constructor. Storage is a HashSet, so duplicates
 * as judged by OIDSpec equality collapse, and iteration order, and so the order of toString
 * output, is unspecified. getFilterMap builds, from the filtered table specs, a lookup from OID
 * name to filter children.
 */
package com.quavonia.mid.probe.snmp;

import com.glide.util.StringUtil;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores a collection of OIDSpecs. The collection can be built from a string
 * holding one OIDSpec per line; text after "//" on a line is ignored and
 * invalid specs are skipped.
 */
public class OIDSpecCollection implements Collection {

    /**
     * Separates the individual OIDSpecs in the collection
     */
    private static final String SEPARATOR = "\n";

    /**
     * Any character occurring after this will be omitted and stripped.
     */
    private static final String COMMENT = "//";

    /**
     * Collection of OIDSpecs.
     */
    private Set fOIDSpecs = new HashSet();

    public OIDSpecCollection() {
    }

    public OIDSpecCollection(String list) {

        this();

        if (list == null) {
            throw new IllegalArgumentException("Parameter list may not be null!");
        }

        BufferedReader br = new BufferedReader(new StringReader(list));

        // An IOException ends parsing and keeps the specs already added.
        try {

            boolean done = false;
            while (!done) {

                String spec = br.readLine();

                if (spec == null) {
                    done = true;
                    continue;
                }

                // Any "//" on the line cuts it; e.g. "1.3.6.1.2.1 // system" leaves "1.3.6.1.2.1"
                // after trimming. A line that is empty or holds only a comment is skipped.
                int cmtDex = spec.indexOf(COMMENT);

                if (cmtDex >= 0) {
                    spec = spec.substring(0, cmtDex);
                }

                spec = spec.trim();

                if (StringUtil.notNil(spec)) {

                    OIDSpec os = new OIDSpec(spec);

                    // Specs that fail isValid are dropped without notice.
                    if (os.isValid()) {
                        fOIDSpecs.add(os);
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    public String toString() {

        StringBuilder result = new StringBuilder();
        Iterator it = fOIDSpecs.iterator();

        while (it.hasNext()) {

            if (result.length() > 0) {

                result.append(SEPARATOR);
            }

            result.append(((OIDSpec) it.next()).toString());
        }

        return result.toString();
    }

    public Map<String, List<OIDChild>> getFilterMap() {
        Map<String, List<OIDChild>> map = Maps.newHashMap();
        Iterator<OIDSpec> specs = this.iterator();
        while (specs.hasNext()) {
            OIDSpec spec = specs.next();
            // Only filtered TABLE specs contribute; a later spec with the same name replaces the
            // earlier entry.
            if (OIDSpecType.TABLE.equals(spec.getType()) && spec.isFiltered()) {
                OID oid = spec.getOID();
                // isValid runs first but stores no names for an OID held only in numeric form.
                // Such a spec is left out unless its name form was already cached.
                if (oid.isValid() && oid.isNameForm()) {
                    map.put(oid.toNameString(), spec.getChildren().getFilterChildren());
                }
            }
        }
        return map;
    }
    
    public boolean add(Object spec) {

        // Rejects anything other than an OIDSpec, which keeps the casts in toString and
        // getFilterMap from failing.
        if (!(spec instanceof OIDSpec)) {
            throw new IllegalArgumentException("Parameter spec must be an instance of OIDSpec!");
        }
        return fOIDSpecs.add(spec);
    }

    public boolean addAll(Collection c) {

        Iterator it = c.iterator();
        while (it.hasNext()) {
            // Each element goes through add, so a non-OIDSpec throws after the earlier elements
            // were already added; true is returned in every other case.
            add(it.next());
        }
        return true;
    }

    public void clear() {

        fOIDSpecs.clear();
    }

    public boolean contains(Object o) {

        return fOIDSpecs.contains(o);
    }

    public boolean containsAll(Collection c) {

        return fOIDSpecs.containsAll(c);
    }

    public boolean isEmpty() {

        return fOIDSpecs.isEmpty();
    }

    public Iterator iterator() {

        return fOIDSpecs.iterator();
    }

    public boolean remove(Object o) {

        return fOIDSpecs.remove(o);
    }

    public boolean removeAll(Collection c) {

        return fOIDSpecs.removeAll(c);
    }

    public boolean retainAll(Collection c) {

        return fOIDSpecs.retainAll(c);
    }

    public int size() {

        return fOIDSpecs.size();
    }

    public Object[] toArray() {

        return fOIDSpecs.toArray();
    }

    public Object[] toArray(Object[] a) {

        return fOIDSpecs.toArray(a);
    }
}
