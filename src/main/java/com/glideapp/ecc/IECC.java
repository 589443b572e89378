/*
 * Marker for classes that work with ECC queue messages (no shared members are used now).
 */
package com.glideapp.ecc;

public interface IECC {
}
