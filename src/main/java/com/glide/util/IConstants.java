/*
 * Marker for the agent's older classes that share general constants (none are used now).
 */
package com.glide.util;

public interface IConstants {
}
