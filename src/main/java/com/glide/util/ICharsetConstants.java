/*
 * Marker for classes dealing with character sets (no shared members are used now).
 */
package com.glide.util;

public interface ICharsetConstants {
}
