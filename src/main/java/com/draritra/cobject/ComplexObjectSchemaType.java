/*
 * A nested object type: a named schema with its declared fields, in declaration order.
 */
package com.draritra.cobject;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComplexObjectSchemaType extends ComplexObjectType implements IComplexObjectSchema {
    private final Map<String, IComplexObjectField> fFields = new LinkedHashMap<String, IComplexObjectField>();

    public ComplexObjectSchemaType(String name, Collection<? extends IComplexObjectField> fields) {
        super(name);
        for (IComplexObjectField f : fields)
            fFields.put(f.getName(), f);
    }

    /** The schema type itself, as the element type of a collection field resolves to. */
    public ComplexObjectSchemaType getType() {
        return this;
    }

    public IComplexObjectSchema getSchema() {
        return this;
    }

    @Override
    public IComplexObjectField getField(String name) {
        return fFields.get(name);
    }

    @Override
    public Collection<IComplexObjectField> getDeclaredFields() {
        return Collections.unmodifiableCollection(fFields.values());
    }
}
