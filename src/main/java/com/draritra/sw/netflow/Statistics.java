/*
 * Aggregates flows into services (destination host:port) with the clients that used them. Flows
 * are collected in a window; emptyWindow merges the window into the totals, and toJson writes
 * {"services":[{"host","port","clients":[...]}]}.
 */
package com.draritra.sw.netflow;

import com.draritra.sw.util.JSONUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Statistics {

    private final List<Flow> window = new ArrayList<Flow>();
    private final Map<String, Set<String>> services = new LinkedHashMap<String, Set<String>>();

    public void add(Flow flow) {
        window.add(flow);
    }

    public void emptyWindow() {
        for (Flow f : window) {
            String key = f.getDestination().getHost() + ":" + f.getDestination().getPort();
            Set<String> clients = services.get(key);
            if (clients == null) {
                clients = new LinkedHashSet<String>();
                services.put(key, clients);
            }
            clients.add(f.getSource().getHost());
        }
        window.clear();
    }

    public String toJson() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, Set<String>> e : services.entrySet()) {
            int colon = e.getKey().lastIndexOf(':');
            Map<String, Object> s = new LinkedHashMap<String, Object>();
            s.put("host", e.getKey().substring(0, colon));
            s.put("port", Integer.valueOf(e.getKey().substring(colon + 1)));
            s.put("clients", new ArrayList<String>(e.getValue()));
            list.add(s);
        }
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put("services", list);
        return JSONUtil.toJSONPlain(root);
    }
}
