/*
 * In-memory cache of probe parameters (from discovery_probes) by probe sys_id; a miss loads the
 * entry through the provider and keeps it until it is removed.
 */
package com.quavonia.mid.probe.caching;

import com.glide.util.XMLParameters;
import com.draritra.core_automation_common.caching.ICacheProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProbeParametersCache {
    private final ICacheProvider<String, XMLParameters> fProvider;
    private final ConcurrentMap<String, XMLParameters> fCache = new ConcurrentHashMap<>();

    public ProbeParametersCache(ICacheProvider<String, XMLParameters> provider) {
        fProvider = provider;
    }

    public XMLParameters get(String sysId) {
        XMLParameters p = fCache.get(sysId);
        if (p == null) {
            p = fProvider.get(sysId);
            if (p != null)
                fCache.put(sysId, p);
        }
        return p;
    }

    public void remove(String sysId) {
        fCache.remove(sysId);
    }
}
