/*
 * Walks the addresses of an IPCollection in order.
 */
package com.draritra.commons.networks;

import java.util.Iterator;

public interface IPIterator extends Iterator<IPAddressV4> {
}
