/*
 * Marker for the main MID Server classes (server, config, file system, monitors); it holds no
 * members, the shared constants live in IMIDConstants.
 */
package com.quavonia.mid;

public interface IMainConstants {
}
