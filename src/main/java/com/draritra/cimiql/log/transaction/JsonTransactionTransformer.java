/*
 * Renders a transaction as JSON, optionally pretty printed.
 */
package com.draritra.cimiql.log.transaction;

import com.draritra.cimiql.result.transformers.JsonResultTransformer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonTransactionTransformer {

    public enum Flag {
        PRETTY
    }

    private final boolean fPretty;

    public JsonTransactionTransformer(Flag[] flags) {
        fPretty = flags != null && Arrays.asList(flags).contains(Flag.PRETTY);
    }

    public String transform(Transaction t) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("operation", t.getOperation());
        m.put("url", t.getUrl());
        m.put("namespace", t.getNamespace());
        m.put("username", t.getUsername());
        m.put("start", t.getStartMillis());
        m.put("durationMillis", t.getDurationMillis());
        m.put("status", t.getStatus());
        m.put("request", t.getRequest());
        m.put("response", t.getResponse());
        return JsonResultTransformer.toJson(m, fPretty);
    }
}
