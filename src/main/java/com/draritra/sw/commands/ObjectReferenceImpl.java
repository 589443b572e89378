/*
 * Holds field values keyed by name in insertion order, plus an optional object-reference string,
 * and can fill both from an XML row element. fromXml reads three attributes of the row, then reads
 * one field per child node. Array members marked as objects are parsed recursively into nested
 * ObjectReferenceImpl instances. The by-order getters walk the key set and rely on LinkedHashMap
 * keeping insertion order.
 */
package com.draritra.sw.commands;

import com.glide.util.StringUtil;
import com.draritra.sw.dto.ObjectReference;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A simple implementation of an object reference. Basically, it wraps a LinkedHashMap
 *
 */
public class ObjectReferenceImpl implements ObjectReference {

    private static final long serialVersionUID = 6955111081282115912L;
    /**
     * Null until set directly, copied from another reference or read from XML.
     */
    private String objectReference;

    public ObjectReferenceImpl() {
    }

    /**
     * The field mapping is copied into a new LinkedHashMap, so keys can change independently, but
     * the value objects are shared with the source. The reference string is copied only when
     * StringUtil.notNil reports it set; otherwise it stays null.
     */
    public ObjectReferenceImpl(ObjectReference obj) {
        fields = new LinkedHashMap<String, Serializable>(obj.getFields());
        if (StringUtil.notNil(obj.getObjectReference())) {
            objectReference = new String(obj.getObjectReference());
        }
    }

    /**
     * A table of Column values, specified by column name.
     */
    private Map<String, Serializable> fields = new LinkedHashMap<String, Serializable>();

    /**
     * Return a column value
     *
     * @param fieldName Column name
     * @return Column value
     */
    public Serializable getFieldValue(String fieldName) {
        return fields.get(fieldName);
    }

    /**
     * Set a column value in the table
     *
     * @param fieldName Column name
     * @param value     Column value
     */
    public void setFieldValue(String fieldName, Serializable value) {
        fields.put(fieldName, value);
    }

    public String toString() {
        return "\nRow: [" + fields + "]";
    }

    /**
     * Looks the ordinal up as a decimal string key, so 3 reads the field named "3", not the fourth
     * field; getFieldValueByOrder reads by position.
     */
    public Object getFieldValue(int ordinal) {
        return fields.get(Integer.toString(ordinal));
    }

    /**
     * @return objectReference
     */
    public String getObjectReference() {
        return objectReference;
    }

    /**
     * @param objectReference Object reference to set.
     */
    public void setObjectReference(String objectReference) {
        this.objectReference = objectReference;
    }


    public void fromXml(Node row) {
        Node objRefAttr = row.getAttributes().getNamedItem("objectReference");
        if (objRefAttr != null) {
            setObjectReference(objRefAttr.getNodeValue());
        }
        objRefAttr = row.getAttributes().getNamedItem("internal_namespace");
        if (objRefAttr != null) {
            String namespace = objRefAttr.getNodeValue();
            // A non-empty namespace without a leading backslash gets one, so "ns" is stored as
            // "\ns".
            if (!namespace.startsWith("\\") && !StringUtil.nil(namespace)) { //add prefix of '\'
                namespace = "\\" + namespace;
            }
            setFieldValue("internal_namespace", namespace);
        }
        objRefAttr = row.getAttributes().getNamedItem("internal_classname");
        if (objRefAttr != null) {
            setFieldValue("internal_classname", objRefAttr.getNodeValue());
        }
                
        // Every child node must be an element with a name attribute; DOM returns null attributes
        // for text nodes, so whitespace between elements makes this throw.
        NodeList fields = row.getChildNodes();
        for (int j = 0; j < fields.getLength(); j++) {
        	
            String fieldName = fields.item(j).getAttributes().getNamedItem("name").getNodeValue();
            // Children with no valueType attribute are read as plain strings.
            String valueType = "string";
            if (fields.item(j).getAttributes().getNamedItem("valueType") != null) {
                valueType = fields.item(j).getAttributes().getNamedItem("valueType").getNodeValue();
            }
            if (valueType.equals("array") || valueType.equals("object")) {
                if (valueType.equals("array")) {
                    NodeList arrayMembers = fields.item(j).getChildNodes();
                    Object[] arrayMembersObj = new Object[arrayMembers.getLength()];
                    // Array members keep their order and count. A member with valueType "object"
                    // becomes a nested reference, and any other member contributes its value
                    // attribute text.
                    for (int k = 0; k < arrayMembers.getLength(); k++) {
                        if (arrayMembers.item(k).getAttributes().getNamedItem("valueType") != null && arrayMembers.item(k).getAttributes().getNamedItem("valueType").getNodeValue().equals("object")) {
                            ObjectReference obj = new ObjectReferenceImpl();
                            obj.fromXml(arrayMembers.item(k));
                            arrayMembersObj[k] = obj;
                        } else {
                            arrayMembersObj[k] = arrayMembers.item(k).getAttributes().getNamedItem("value").getNodeValue();
                        }
                    }
                    setFieldValue(fieldName, arrayMembersObj);
                } else {
                    ObjectReference obj = new ObjectReferenceImpl();
                    obj.fromXml(fields.item(j));
                    setFieldValue(fieldName, (Serializable) obj);
                }
            } else {
                // Any valueType other than array or object, including unknown ones, stores the
                // value attribute as text.
                String fieldValue = fields.item(j).getAttributes().getNamedItem("value").getNodeValue();
                setFieldValue(fieldName, fieldValue);
            }
        }

    }

    /**
     * Returns the live map, so changes made through it change this object.
     */
    public Map<String, Serializable> getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.keySet().size();
    }

    /**
     * Walks the keys in insertion order and stops at position i. With fields a, b and c, i = 1
     * returns b's value. A negative i or one at or past the field count returns null.
     */
    public Serializable getFieldValueByOrder(int i) {
        int counter = 0;
        Iterator<String> iter = fields.keySet().iterator();
        while (iter.hasNext() && counter <= i) {
            String key = iter.next();
            if (key == null) return null; //should never happen
            if (counter == i) {
                return fields.get(key);
            }
            counter++;
        }
        return null;
    }

    /**
     * Uses the same walk as getFieldValueByOrder but returns the key, so i = 2 over a, b and c
     * gives "c".
     */
    public String getFieldKeyByOrder(int i) {
        int counter = 0;
        Iterator<String> iter = fields.keySet().iterator();
        while (iter.hasNext() && counter <= i) {
            String key = iter.next();
            if (counter == i) {
                return key;
            }
            counter++;
        }
        return null;
    }
}
