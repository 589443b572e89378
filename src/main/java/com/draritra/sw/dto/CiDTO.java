/*
 * A configuration item built by a pattern: its CI type and attribute values, plus the flat
 * glide-record map sent to the instance.
 */
package com.draritra.sw.dto;

import com.glide.collections.StringMap;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CiDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String typeID;
    private Map<String, Serializable> attributes = new LinkedHashMap<String, Serializable>();
    private StringMap glideRecordMap;

    public CiDTO() {
    }

    public CiDTO(String typeID, Map<String, Serializable> attributes) {
        this.typeID = typeID;
        if (attributes != null)
            this.attributes.putAll(attributes);
    }

    public String getTypeID() {
        return typeID;
    }

    public void setTypeID(String typeID) {
        this.typeID = typeID;
    }

    public Map<String, Serializable> getAttributes() {
        return attributes;
    }

    public void buildGlideRecordMap() {
        StringMap map = new StringMap();
        for (Map.Entry<String, Serializable> e : attributes.entrySet()) {
            if (e.getValue() != null)
                map.put(e.getKey(), String.valueOf(e.getValue()));
        }
        if (typeID != null)
            map.put("sys_class_name", typeID);
        glideRecordMap = map;
    }

    public StringMap getGlideRecordMap() {
        if (glideRecordMap == null)
            buildGlideRecordMap();
        return glideRecordMap;
    }
}
