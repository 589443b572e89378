/*
 * Type of a complex object field: a primitive named in ComplexObjectNamespace, a collection or a
 * schema (nested object). Types are equal when their names are.
 */
package com.draritra.cobject;

public class ComplexObjectType {
    private final String fName;

    public ComplexObjectType(String name) {
        fName = name;
    }

    public String getName() {
        return fName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComplexObjectType && o.getClass() == getClass() && fName.equals(((ComplexObjectType) o).fName);
    }

    @Override
    public int hashCode() {
        return fName.hashCode();
    }

    @Override
    public String toString() {
        return fName;
    }
}
