/*
 * Host name helpers: local-name check and resolution to all IP addresses.
 */
package com.draritra.sw.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class DNSUtils {

    public static boolean isLocal(String host) {
        return host != null && ("localhost".equalsIgnoreCase(host.trim()) || "localhost.localdomain".equalsIgnoreCase(host.trim()));
    }

    public static List<String> resolveHostName(String host) {
        List<String> ips = new ArrayList<String>();
        try {
            for (InetAddress a : InetAddress.getAllByName(host))
                ips.add(a.getHostAddress());
        } catch (UnknownHostException e) {
            // unresolvable: empty list
        }
        return ips;
    }
}
