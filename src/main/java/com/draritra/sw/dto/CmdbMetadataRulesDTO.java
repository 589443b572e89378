/*
 * CMDB metadata rules read from the instance pattern library API, kept as raw rule rows.
 */
package com.draritra.sw.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CmdbMetadataRulesDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Map<String, Object>> rules = new ArrayList<Map<String, Object>>();

    public List<Map<String, Object>> getRules() {
        return rules;
    }

    public void setRules(List<Map<String, Object>> rules) {
        this.rules = rules;
    }
}
