/*
 * A column of a table OID spec: the column's field (name or number under the table entry) and,
 * for a filter column, the regular expression a value must match for its row to be kept
 * (written field=regex in the spec).
 */
package com.quavonia.mid.probe.snmp;

import java.util.regex.Pattern;

public class OIDChild {
    private final String fField;
    private final Pattern fFilter;

    public OIDChild(String spec) {
        int eq = spec.indexOf('=');
        fField = (eq < 0 ? spec : spec.substring(0, eq)).trim();
        fFilter = eq < 0 ? null : Pattern.compile(spec.substring(eq + 1).trim());
    }

    public String getField() {
        return fField;
    }

    public boolean isFilter() {
        return fFilter != null;
    }

    /** True if the value passes this child's filter (always true without one). */
    public boolean test(String value) {
        return fFilter == null || (value != null && fFilter.matcher(value).matches());
    }

    @Override
    public String toString() {
        return fFilter == null ? fField : fField + "=" + fFilter.pattern();
    }
}
