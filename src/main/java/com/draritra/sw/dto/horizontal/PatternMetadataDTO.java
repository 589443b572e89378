/*
 * Tables a horizontal pattern writes to, as sent by the instance: CI types, lookup tables and
 * related tables.
 */
package com.draritra.sw.dto.horizontal;

import com.draritra.sw.util.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PatternMetadataDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> ciTypes = new ArrayList<String>();
    private List<String> lookupTables = new ArrayList<String>();
    private List<String> relatedTables = new ArrayList<String>();

    public static PatternMetadataDTO fromJSON(String json) {
        return JSONUtil.fromJSON(json, PatternMetadataDTO.class);
    }

    public List<String> getCiTypes() { return ciTypes; }
    public List<String> getLookupTables() { return lookupTables; }
    public List<String> getRelatedTables() { return relatedTables; }
}
