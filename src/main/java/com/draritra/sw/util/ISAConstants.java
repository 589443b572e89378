/*
 * Marker for the discovery result builders.
 */
package com.draritra.sw.util;

public interface ISAConstants {
}
