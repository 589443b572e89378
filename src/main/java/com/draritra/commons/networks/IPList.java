/*
 * A list of IPv4 addresses built from text entries: a single address, a range "first-last", a
 * network "address/mask", or a host name resolved through the given resolver (names that do not
 * resolve are left out). Entries are kept as address ranges, so large networks cost no memory.
 */
package com.draritra.commons.networks;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class IPList implements IPCollection {
    private final DNSResolver fResolver;
    /** Inclusive ranges as unsigned values: {first, last}. */
    private final List<long[]> fRanges = new ArrayList<long[]>();

    public IPList(DNSResolver resolver) {
        fResolver = resolver;
    }

    /** Adds an entry; returns false when it could not be read or resolved. */
    public boolean add(String entry) {
        if (entry == null || entry.trim().isEmpty()) {
            return false;
        }
        String e = entry.trim();
        if (e.indexOf('/') > 0) {
            IPNetworkV4 net = IPNetworkV4.getIPNetworkInstance(e);
            return net != null && addRange(unsigned(net.getFirst()), unsigned(net.getLast()));
        }
        int dash = e.indexOf('-');
        if (dash > 0) {
            IPAddressV4 first = IPAddressV4.getIPAddressV4Instance(e.substring(0, dash));
            IPAddressV4 last = IPAddressV4.getIPAddressV4Instance(e.substring(dash + 1));
            if (first != null && last != null) {
                return addRange(unsigned(first), unsigned(last));
            }
        }
        IPAddressV4 ip = IPAddressV4.getIPAddressV4Instance(e);
        if (ip == null && fResolver != null) {
            ip = fResolver.resolve(e);
        }
        return ip != null && addRange(unsigned(ip), unsigned(ip));
    }

    private boolean addRange(long first, long last) {
        if (last < first) {
            return false;
        }
        fRanges.add(new long[] { first, last });
        return true;
    }

    private static long unsigned(IPAddressV4 ip) {
        return ip.getValue() & 0xffffffffL;
    }

    @Override
    public int size() {
        long n = 0;
        for (long[] r : fRanges) {
            n += r[1] - r[0] + 1;
        }
        return (int) Math.min(n, Integer.MAX_VALUE);
    }

    @Override
    public boolean contains(IPAddressV4 ip) {
        if (ip == null) {
            return false;
        }
        long v = unsigned(ip);
        for (long[] r : fRanges) {
            if (v >= r[0] && v <= r[1]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IPIterator iterator() {
        return new IPIterator() {
            private int fRange = 0;
            private long fNext = fRanges.isEmpty() ? 0 : fRanges.get(0)[0];

            @Override
            public boolean hasNext() {
                return fRange < fRanges.size();
            }

            @Override
            public IPAddressV4 next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                IPAddressV4 ip = new IPAddressV4((int) fNext);
                if (fNext < fRanges.get(fRange)[1]) {
                    fNext++;
                } else if (++fRange < fRanges.size()) {
                    fNext = fRanges.get(fRange)[0];
                }
                return ip;
            }
        };
    }

    @Override
    public ArrayList splitAt(int n) {
        IPList head = new IPList(fResolver);
        IPList tail = new IPList(fResolver);
        long left = Math.max(n, 0);
        for (long[] r : fRanges) {
            long count = r[1] - r[0] + 1;
            if (left >= count) {
                head.fRanges.add(r.clone());
                left -= count;
            } else if (left > 0) {
                head.fRanges.add(new long[] { r[0], r[0] + left - 1 });
                tail.fRanges.add(new long[] { r[0] + left, r[1] });
                left = 0;
            } else {
                tail.fRanges.add(r.clone());
            }
        }
        ArrayList<IPCollection> split = new ArrayList<IPCollection>(2);
        split.add(head);
        split.add(tail);
        return split;
    }
}
