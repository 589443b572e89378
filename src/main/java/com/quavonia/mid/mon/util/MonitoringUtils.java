/*
 * Helpers that mask sensitive entries in maps before those maps appear in monitoring output.
 */
package com.quavonia.mid.mon.util;

import com.glide.util.CsvUtil;
import com.quavonia.mid.services.Config;

import java.util.Map;
import java.util.Set;

public class MonitoringUtils {

    public static Set<String> getRedactParams() {
        // The comma-separated sn_agent.redacted_params property, or the built-in default list when
        // it is absent, becomes the set of key names to mask.
        String redactedParamsStr = Config.get().getProperty(
                "sn_agent.redacted_params",
                "user_name,password,ssh_private_key,ssh_passphrase,authentication_key,authentication_protocol,privacy_key,privacy_protocol");
        return CsvUtil.toStringSet(redactedParamsStr);
    }

    public static void redactMap(Map<String, ?> map, Set<String> redactedParams) {
        if (map == null) {
            return;
        }
        // Matching values are replaced in place, so the caller's map changes. For example,
        // {password: x, opts: {ssh_passphrase: y}} becomes {password: REDACTED, opts:
        // {ssh_passphrase: REDACTED}}.
        for (String key : map.keySet()) {
            if (redactedParams.contains(key)) {
                ((Map<String, Object>) map).put(key, "REDACTED");
            } else if (map.get(key) instanceof Map) {
                // nested maps are redacted recursively
                redactMap((Map<String, ?>) map.get(key), redactedParams);
            }
        }
    }

}
