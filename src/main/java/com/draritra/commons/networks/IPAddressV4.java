/*
 * An IPv4 address held as its 32-bit value. Instances compare equal by value. Built from dotted
 * decimal text or an InetAddress; the static getters return null instead of throwing, and get also
 * resolves host names.
 */
package com.draritra.commons.networks;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPAddressV4 {
    private final int fAddress;

    public IPAddressV4(String dotted) {
        fAddress = parse(dotted);
    }

    public IPAddressV4(InetAddress address) {
        byte[] b = address.getAddress();
        if (b.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        }
        fAddress = fromBytes(b);
    }

    IPAddressV4(int address) {
        fAddress = address;
    }

    /** The address for dotted decimal text, or null when the text is not one. */
    public static IPAddressV4 getIPAddressV4Instance(String dotted) {
        try {
            return new IPAddressV4(dotted);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The address for dotted decimal text or a host name (its first IPv4 address), else null. */
    public static IPAddressV4 get(String hostOrIP) {
        if (hostOrIP == null || hostOrIP.trim().isEmpty()) {
            return null;
        }
        IPAddressV4 ip = getIPAddressV4Instance(hostOrIP.trim());
        return ip != null ? ip : new DNSResolver().resolve(hostOrIP.trim());
    }

    /** get(hostOrIP) as dotted text, or null. */
    public static String getString(String hostOrIP) {
        IPAddressV4 ip = get(hostOrIP);
        return ip == null ? null : ip.getAddressAsString();
    }

    static int parse(String dotted) {
        if (dotted == null) {
            throw new IllegalArgumentException("No IPv4 address given");
        }
        String[] parts = dotted.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + dotted);
        }
        int value = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.matches("[0-9]+")) {
                throw new IllegalArgumentException("Not an IPv4 address: " + dotted);
            }
            int octet = Integer.parseInt(part);
            if (octet > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + dotted);
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    private static int fromBytes(byte[] b) {
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    int getValue() {
        return fAddress;
    }

    private int octet(int n) {
        return (fAddress >>> (24 - 8 * n)) & 0xff;
    }

    public byte[] getAddressAsBytes() {
        return new byte[] { (byte) octet(0), (byte) octet(1), (byte) octet(2), (byte) octet(3) };
    }

    public InetAddress getAddressAsInetAddress() {
        try {
            return Inet4Address.getByAddress(getAddressAsBytes());
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e); // cannot happen for 4 bytes
        }
    }

    public String getAddressAsString() {
        return octet(0) + "." + octet(1) + "." + octet(2) + "." + octet(3);
    }

    /** In the loopback block (first octet 127). */
    public boolean isLocalhost() {
        return octet(0) == 127;
    }

    /** In one of the private-use blocks: 10/8, 172.16/12 or 192.168/16. */
    public boolean isPrivateAddress() {
        int a = octet(0);
        int b = octet(1);
        return a == 10 || (a == 172 && b >= 16 && b <= 31) || (a == 192 && b == 168);
    }

    /**
     * Routable on the public internet: not private, loopback, link-local (169.254/16), "this
     * network" (0/8), multicast or reserved (224 and up).
     */
    public boolean isPublicAddress() {
        int a = octet(0);
        return !isPrivateAddress() && !isLocalhost() && a != 0 && a < 224 && !(a == 169 && octet(1) == 254);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IPAddressV4 && ((IPAddressV4) o).fAddress == fAddress;
    }

    @Override
    public int hashCode() {
        return fAddress;
    }

    @Override
    public String toString() {
        return getAddressAsString();
    }
}
