/*
 * Pings a host from the MID: true when it answers, false when it does not, null when the
 * check itself could not run.
 */
package com.draritra.sw.commands;

import java.net.InetAddress;

public class LocalPingHelper {

    private static final int TIMEOUT_MS = 3000;

    public static Boolean ping(String host) {
        if (host == null)
            return null;
        try {
            return InetAddress.getByName(host).isReachable(TIMEOUT_MS);
        } catch (Exception e) {
            return null;
        }
    }
}
