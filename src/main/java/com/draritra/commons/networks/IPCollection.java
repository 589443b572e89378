/*
 * An ordered collection of IPv4 addresses that can be walked and split into chunks.
 */
package com.draritra.commons.networks;

import java.util.ArrayList;

public interface IPCollection {
    int size();

    boolean contains(IPAddressV4 ip);

    IPIterator iterator();

    /** Two collections: the first n addresses (index 0) and the rest (index 1). */
    ArrayList splitAt(int n);
}
