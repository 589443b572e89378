/*
 * The primitive complex object types.
 */
package com.draritra.cobject;

public final class ComplexObjectNamespace {
    public static final ComplexObjectType STRING = new ComplexObjectType("String");
    public static final ComplexObjectType INTEGER = new ComplexObjectType("Integer");
    public static final ComplexObjectType NUMBER = new ComplexObjectType("Number");
    public static final ComplexObjectType BOOLEAN = new ComplexObjectType("Boolean");
    public static final ComplexObjectType DATE = new ComplexObjectType("Date");

    private ComplexObjectNamespace() {
    }
}
