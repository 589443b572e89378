/*
 * Command scripts configured on the instance, by command type and OS family, read from the
 * MID configuration (mid.sa.ext_command.<TYPE>[.<OS_FAMILY>]). reload() drops the cached values
 * after the instance reports a change.
 */
package com.draritra.sw.commands;

import com.quavonia.mid.services.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExtCommandWithMetaDataHolder {

    private static final ExtCommandWithMetaDataHolder INSTANCE = new ExtCommandWithMetaDataHolder();
    private static final String NONE = "";

    private final Map<String, String> scripts = new ConcurrentHashMap<String, String>();

    public static ExtCommandWithMetaDataHolder get() {
        return INSTANCE;
    }

    public String getScript(CommandType<?, ?> type, String osFamily) {
        String key = type + "." + osFamily;
        String script = scripts.get(key);
        if (script == null) {
            script = Config.get().getProperty("mid.sa.ext_command." + key);
            if (script == null || script.trim().isEmpty())
                script = Config.get().getProperty("mid.sa.ext_command." + type);
            if (script == null || script.trim().isEmpty())
                script = NONE;
            scripts.put(key, script);
        }
        return NONE.equals(script) ? null : script;
    }

    public void reload() {
        scripts.clear();
    }
}
