/*
 * The fields a complex object declares.
 */
package com.draritra.cobject;

import java.util.Collection;

public interface IComplexObjectSchema {
    IComplexObjectField getField(String name);

    Collection<IComplexObjectField> getDeclaredFields();
}
