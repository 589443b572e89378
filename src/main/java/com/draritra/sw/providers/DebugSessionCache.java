/*
 * Keeps the SSH provider of a pattern debugger session (by client id) so consecutive debugger
 * steps reuse the connection.
 */
package com.draritra.sw.providers;

import com.draritra.sw.context.DiscoveryProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DebugSessionCache {

    private static final DebugSessionCache INSTANCE = new DebugSessionCache();

    private final Map<String, DiscoveryProvider> providers = new ConcurrentHashMap<String, DiscoveryProvider>();

    public static DebugSessionCache instance() {
        return INSTANCE;
    }

    public DiscoveryProvider getProvider(String clientId) {
        return clientId == null ? null : providers.get(clientId);
    }

    public void putProvider(String clientId, DiscoveryProvider provider) {
        if (clientId != null && provider != null)
            providers.put(clientId, provider);
    }
}
