/*
 * One item of a horizontal discovery result: its class name, its attribute values and the
 * related (non-CI) records attached to it.
 */
package com.draritra.sw.dto.horizontal;

import com.glide.collections.StringMap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SingleEntryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private StringMap values;
    private Map<String, List<Map<String, String>>> related;

    public SingleEntryDTO() {
    }

    public SingleEntryDTO(String className, StringMap values) {
        this.className = className;
        this.values = values;
    }

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public StringMap getValues() { return values; }
    public Map<String, List<Map<String, String>>> getRelated() { return related; }
    public void setRelated(Map<String, List<Map<String, String>>> related) { this.related = related; }

    @Override
    public String toString() {
        return className + values;
    }
}
