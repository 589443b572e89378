/*
 * An object of a schema type: field values by name, serializable to JSON (dates as epoch
 * milliseconds, nested objects and lists as JSON objects and arrays).
 */
package com.draritra.cobject;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplexObject {
    private final ComplexObjectSchemaType fType;
    private final Map<String, Object> fValues = new LinkedHashMap<String, Object>();

    public ComplexObject(ComplexObjectSchemaType type) {
        fType = type;
    }

    public IComplexObjectSchema getSchema() {
        return fType.getSchema();
    }

    /** Sets a declared field; an undeclared name is rejected. */
    public void setValue(String field, Object value) {
        if (fType.getField(field) == null)
            throw new IllegalArgumentException("Field " + field + " is not declared in " + fType.getName());
        fValues.put(field, value);
    }

    public Serialized serialize() {
        return new Serialized(toJson(this).toString());
    }

    private static Object toJson(Object value) {
        if (value == null)
            return JSONObject.NULL;
        if (value instanceof ComplexObject) {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Object> e : ((ComplexObject) value).fValues.entrySet())
                o.put(e.getKey(), toJson(e.getValue()));
            return o;
        }
        if (value instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object v : (Collection<?>) value)
                a.put(toJson(v));
            return a;
        }
        if (value instanceof Date)
            return ((Date) value).getTime();
        return value;
    }

    /** The serialized form of an object. */
    public static final class Serialized {
        private final String fJson;

        Serialized(String json) {
            fJson = json;
        }

        public String getJson() {
            return fJson;
        }
    }
}
