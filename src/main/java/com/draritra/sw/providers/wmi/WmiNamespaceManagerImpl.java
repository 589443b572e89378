/*
 * Namespaces that require packet privacy (mid.wmi.packet_privacy_namespaces, comma separated)
 * get "PacketPrivacy"; all others the default level.
 */
package com.draritra.sw.providers.wmi;

import com.quavonia.mid.services.Config;

public class WmiNamespaceManagerImpl implements WmiNamespaceManager {

    @Override
    public String getAutheticationLevel(String namespace) {
        String list = Config.get().getProperty("mid.wmi.packet_privacy_namespaces");
        if (list != null && namespace != null) {
            for (String ns : list.split(",")) {
                if (ns.trim().equalsIgnoreCase(namespace.trim()))
                    return "PacketPrivacy";
            }
        }
        return "Default";
    }
}
