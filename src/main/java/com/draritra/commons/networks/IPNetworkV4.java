/*
 * An IPv4 network: a base address and a netmask, written "address/mask" with the mask as a bit
 * count or in dotted form. The base address is normalised to the network address.
 */
package com.draritra.commons.networks;

public class IPNetworkV4 {
    private final int fNetwork;
    private final IPNetmaskV4 fNetmask;

    private IPNetworkV4(IPAddressV4 address, IPNetmaskV4 netmask) {
        fNetmask = netmask;
        fNetwork = address.getValue() & netmask.getValue();
    }

    /** The network for "address/mask", or null when the text does not parse. */
    public static IPNetworkV4 getIPNetworkInstance(String text) {
        if (text == null) {
            return null;
        }
        int slash = text.indexOf('/');
        if (slash < 0) {
            return null;
        }
        try {
            return new IPNetworkV4(new IPAddressV4(text.substring(0, slash)), new IPNetmaskV4(text.substring(slash + 1)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean contains(IPAddressV4 ip) {
        return ip != null && (ip.getValue() & fNetmask.getValue()) == fNetwork;
    }

    public IPNetmaskV4 getNetmask() {
        return fNetmask;
    }

    IPAddressV4 getFirst() {
        return new IPAddressV4(fNetwork);
    }

    IPAddressV4 getLast() {
        return new IPAddressV4(fNetwork | ~fNetmask.getValue());
    }

    /** For example "10.1.2.0/24". */
    public String getNetworkAsString() {
        return new IPAddressV4(fNetwork).getAddressAsString() + "/" + fNetmask.getBitCount();
    }

    @Override
    public String toString() {
        return getNetworkAsString();
    }
}
