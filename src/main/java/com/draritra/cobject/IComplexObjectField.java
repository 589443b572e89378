/*
 * A named, typed field of a complex object schema.
 */
package com.draritra.cobject;

public interface IComplexObjectField {
    String getName();

    ComplexObjectType getType();
}
