/*
 * SNMP address translation configured by the MID property mid.snmp.proxy_map, a comma separated
 * list of from=to address pairs; unlisted addresses are used as they are.
 */
package com.draritra.sw.providers;

import com.quavonia.mid.services.Config;

public class SNMPProxyImpl implements SNMPProxy {

    private static final SNMPProxyImpl INSTANCE = new SNMPProxyImpl();

    public static SNMPProxy getInstance() {
        return INSTANCE;
    }

    @Override
    public String translateIPAddress(String ip) {
        String map = Config.get().getProperty("mid.snmp.proxy_map");
        if (map == null || ip == null)
            return ip;
        for (String pair : map.split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals(ip.trim()))
                return kv[1].trim();
        }
        return ip;
    }
}
