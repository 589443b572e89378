/*
 * One line of an SNMP probe's OID spec list: "walk <oid>" walks a subtree; "table <oid>
 * <column>[,<column>...]" reads the given columns of a table, where a column written field=regex
 * is a filter column (only rows whose value matches are read). Invalid lines give an invalid spec.
 */
package com.quavonia.mid.probe.snmp;

public class OIDSpec {
    private OIDSpecType fType;
    private OID fOID;
    private final OIDChildren fChildren = new OIDChildren();
    private boolean fValid;

    public OIDSpec(String spec) {
        String[] parts = spec.trim().split("\\s+", 3);
        if (parts.length < 2)
            return;
        try {
            fType = OIDSpecType.valueOf(parts[0].toUpperCase());
        } catch (IllegalArgumentException e) {
            return;
        }
        fOID = new OID(parts[1]);
        if (fType == OIDSpecType.TABLE) {
            if (parts.length < 3)
                return;
            for (String c : parts[2].split("[,\\s]+"))
                if (!c.isEmpty())
                    fChildren.add(new OIDChild(c));
        }
        fValid = true;
    }

    public boolean isValid() { return fValid; }
    public OIDSpecType getType() { return fType; }
    public OID getOID() { return fOID; }
    public OIDChildren getChildren() { return fChildren; }

    public boolean isFiltered() {
        return !fChildren.getFilterChildren().isEmpty();
    }

    @Override
    public String toString() {
        String s = (fType == null ? "?" : fType.name().toLowerCase()) + " " + fOID;
        return fType == OIDSpecType.TABLE ? s + " " + fChildren : s;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OIDSpec && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
