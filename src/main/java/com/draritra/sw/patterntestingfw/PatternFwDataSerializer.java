/*
 * Writes and reads pattern test data files. Provider results are stored as a list of
 * {entry, value} pairs, and values as Base64 Java serialization since they are arbitrary objects.
 */
package com.draritra.sw.patterntestingfw;

import com.draritra.sw.cache.ProviderResultCacheEntry;
import com.draritra.sw.cache.ProviderResultCacheValue;
import com.draritra.sw.dto.SerializationMethod;
import com.draritra.sw.serialize.SerializerFactory;
import com.draritra.sw.util.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PatternFwDataSerializer {

    private static final String[] KEY_FIELDS = { "providerName", "user", "ip", "pattern", "step", "command", "args" };

    public static String toJSON(PatternFwData data) {
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("params", data.getPatternExecutionParamMap());
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        for (Map.Entry<ProviderResultCacheEntry, ProviderResultCacheValue<?>> e : data.getResultCommandMap().entrySet()) {
            ProviderResultCacheEntry k = e.getKey();
            String[] values = { k.getProviderName(), k.getUser(), k.getIp(), k.getPattern(), k.getStep(), k.getCommand(), k.getArgs() };
            Map<String, String> r = new LinkedHashMap<String, String>();
            for (int i = 0; i < KEY_FIELDS.length; i++)
                r.put(KEY_FIELDS[i], values[i]);
            r.put("value", SerializerFactory.serialize(SerializationMethod.JAVA, (Serializable) e.getValue()));
            results.add(r);
        }
        root.put("results", results);
        return JSONUtil.toJSONPlain(root);
    }

    @SuppressWarnings("unchecked")
    public static PatternFwData fromJSON(String json) {
        Map<String, Object> root = JSONUtil.fromJSONPlain(json, Map.class);
        PatternFwData data = new PatternFwData();
        Object params = root.get("params");
        if (params instanceof Map)
            data.setPatternExecutionParamMap(new HashMap<String, String>((Map<String, String>) params));
        Object results = root.get("results");
        if (results instanceof List) {
            for (Map<String, String> r : (List<Map<String, String>>) results) {
                ProviderResultCacheEntry key = new ProviderResultCacheEntry(r.get("providerName"), r.get("user"), r.get("ip"),
                        r.get("pattern"), r.get("step"), r.get("command"), r.get("args"));
                data.getResultCommandMap().put(key,
                        SerializerFactory.deserialize(SerializationMethod.JAVA, r.get("value"), ProviderResultCacheValue.class));
            }
        }
        return data;
    }
}
