/*
 * One row of a CommandResultTable: named field values plus an optional object reference.
 */
package com.draritra.sw.dto;

import org.w3c.dom.Node;

import java.io.Serializable;
import java.util.Map;

public interface ObjectReference extends Serializable {
    Serializable getFieldValue(String fieldName);

    void setFieldValue(String fieldName, Serializable value);

    String getObjectReference();

    void fromXml(Node row);

    Map<String, Serializable> getFields();

    int getFieldCount();

    Serializable getFieldValueByOrder(int i);

    String getFieldKeyByOrder(int i);
}
