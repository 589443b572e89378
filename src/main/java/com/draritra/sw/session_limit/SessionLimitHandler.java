/*
 * Limits how many horizontal discovery probes run against one host at a time
 * (mid.sa.max_sessions_per_host, default 5, 0 = unlimited). A slot is taken when a message is
 * let through and released when the probe ends.
 */
package com.draritra.sw.session_limit;

import com.draritra.sw.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

public class SessionLimitHandler {

    private static final SessionLimitHandler INSTANCE = new SessionLimitHandler();
    private static final int DEFAULT_MAX_SESSIONS = 5;

    private final Map<String, Integer> sessions = new HashMap<String, Integer>();

    public static SessionLimitHandler get() {
        return INSTANCE;
    }

    /** Takes a slot for the host; false when its limit is reached. */
    public synchronized boolean tryAcquire(String host) {
        int max = ConfigUtil.getInt("mid.sa.max_sessions_per_host", DEFAULT_MAX_SESSIONS);
        int used = sessions.containsKey(host) ? sessions.get(host) : 0;
        if (max > 0 && used >= max)
            return false;
        sessions.put(host, used + 1);
        return true;
    }

    public synchronized void release(String host) {
        Integer used = sessions.get(host);
        if (used == null)
            return;
        if (used <= 1)
            sessions.remove(host);
        else
            sessions.put(host, used - 1);
    }

}
