/*
 * Resolves host names to IPv4 addresses through the system resolver.
 */
package com.draritra.commons.networks;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSResolver {

    /** The first IPv4 address of the name, or null when it does not resolve to one. */
    public IPAddressV4 resolve(String name) {
        try {
            for (InetAddress a : InetAddress.getAllByName(name)) {
                if (a instanceof Inet4Address) {
                    return new IPAddressV4(a);
                }
            }
        } catch (UnknownHostException | SecurityException e) {
            // unresolvable: no address
        }
        return null;
    }
}
