/*
 * Marker for classes that read agent properties (no shared members are used now).
 */
package com.glide.util;

public interface IProperties {
}
