/*
 * Builds, once per JVM, the set of IPv4 addresses bound to this machine's network interfaces and
 * answers whether a given address is among them. get() creates the instance and runs init() on
 * first use; init() fills the shared set and logs its contents, and isLocalIP() is a lookup in
 * that set.
 */
package com.quavonia.mid.probe.util;

import com.glide.util.StringUtil;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keep track of LocalIPs of the MID
 */
public class LocalIPs {

    private static final Logger fLogger = LoggerFactory.getLogger(LocalIPs.class);

    private static LocalIPs fLocalIPs = null;
    /**
     * Holds IPAddressV4 values; it is static, so it belongs to the class rather than to the single
     * instance.
     */
    private static Set fIPs;

    public static synchronized LocalIPs get() {
        // Perform lazy initialization
        if (fLocalIPs == null) {
            fLocalIPs = new LocalIPs();
            fLocalIPs.init();;
        }
        return fLocalIPs;
    }

    /**
     * Indicate if a specific IPAddressV4 belongs to the MID
     * @param ipAddress an IPAddressV4
     * @return true when the IP belongs to the MID
     */
    public boolean isLocalIP(IPAddressV4 ipAddress) {
        // HashSet lookup, so a match depends on IPAddressV4's equals and hashCode rather than on
        // object identity.
        return fIPs.contains(ipAddress);
    }

    /**
     * Collect and save the IP addresses assigned to the MID
     */
    private void init() {
        fIPs = new HashSet();

        // Collect the IPs from the MID's network interfaces
        try {
            Enumeration nics = NetworkInterface.getNetworkInterfaces();
            while (nics.hasMoreElements()) {
                NetworkInterface nic = (NetworkInterface) nics.nextElement();

                Enumeration ips = nic.getInetAddresses();
                while (ips.hasMoreElements()) {
                    InetAddress ia = (InetAddress) ips.nextElement();

                    // Only traffic on IPv4 addressed is supported
                    byte[] iabytes = ia.getAddress();
                    // getAddress() returns 4 bytes for IPv4 and 16 for IPv6, so only IPv4
                    // addresses reach the set.
                    if (iabytes.length != 4) {continue;}
                    IPAddressV4 ip = new IPAddressV4(ia);
                    fIPs.add(ip);

                }
            }
        } catch (Throwable e) {
            fLogger.error("Problem enumerating local IP addresses", e);
        }

        // Collect the IPs into a list for human-readable display
        List ipStrs = new ArrayList();
        Iterator it = fIPs.iterator();
        while (it.hasNext()) {
            String ipStr = ((IPAddressV4) it.next()).toString();
            ipStrs.add(ipStr);
        }
        String msg = "Found local IP addresses: " + StringUtil.join(ipStrs);
        fLogger.info(msg);

    } // init
}
