/*
 * Renders query results as JSON: per statement its name, statement, error and instances (class
 * and properties), reduced to the selected property where the statement names one.
 */
package com.draritra.cimiql.result.transformers;

import com.draritra.cimiql.result.CimInstance;
import com.draritra.cimiql.result.CimResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonResultTransformer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public enum Flag {
        PRETTY
    }

    private final boolean fPretty;

    public JsonResultTransformer(Flag[] flags) {
        fPretty = flags != null && Arrays.asList(flags).contains(Flag.PRETTY);
    }

    public String transform(List<CimResult> results) {
        List<Object> list = new ArrayList<Object>();
        for (CimResult r : results) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("name", r.getName());
            m.put("statement", r.getStatement());
            if (r.getError() != null)
                m.put("error", r.getError());
            List<Object> instances = new ArrayList<Object>();
            for (CimInstance i : r.getInstances()) {
                Map<String, Object> im = new LinkedHashMap<String, Object>();
                im.put("class", i.getClassName());
                im.put("properties", r.getProperty() == null ? i.getProperties()
                        : java.util.Collections.singletonMap(r.getProperty(), i.getProperties().get(r.getProperty())));
                instances.add(im);
            }
            m.put("instances", instances);
            list.add(m);
        }
        return toJson(list, fPretty);
    }

    /** JSON text of plain maps, lists and values. */
    public static String toJson(Object value, boolean pretty) {
        try {
            return pretty ? MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value) : MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            return String.valueOf(value);
        }
    }
}
