/*
 * A list of values of one element type.
 */
package com.draritra.cobject;

public class ComplexObjectCollectionType extends ComplexObjectType {
    private final ComplexObjectType fElementType;

    public ComplexObjectCollectionType(ComplexObjectType elementType) {
        super("Collection<" + elementType.getName() + ">");
        fElementType = elementType;
    }

    public ComplexObjectType getElementType() {
        return fElementType;
    }
}
