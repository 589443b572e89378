/*
 * IP address helpers: format checks, comparison of address strings and local addresses of the
 * MID host.
 */
package com.draritra.sw.context.support.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.regex.Pattern;

public class IPUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    public static boolean isIPv4Address(String s) {
        return s != null && IPV4.matcher(s.trim()).matches();
    }

    public static boolean isIPAddress(String s) {
        if (s == null)
            return false;
        if (isIPv4Address(s))
            return true;
        String t = s.trim();
        return t.contains(":") && t.matches("^[0-9a-fA-F:.%]+$");
    }

    /** Compares two addresses by their binary form, so different spellings of one address match. */
    public static boolean compare(String a, String b) {
        if (a == null || b == null)
            return a == b;
        if (!isIPAddress(a) || !isIPAddress(b))
            return a.trim().equalsIgnoreCase(b.trim());
        try {
            return InetAddress.getByName(a.trim()).equals(InetAddress.getByName(b.trim()));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** True when the address is loopback or belongs to a network interface of this host. */
    public static boolean isLocalIp(String ip) {
        try {
            InetAddress addr = InetAddress.getByName(ip);
            if (addr.isLoopbackAddress() || addr.isAnyLocalAddress())
                return true;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a.equals(addr))
                        return true;
                }
            }
        } catch (Exception e) {
            // unresolvable or no interfaces: not local
        }
        return false;
    }
}
