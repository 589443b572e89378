/*
 * Kinds of connection kept in the ConnectionCache; the name starts each cache key.
 */
package com.quavonia.mid.connections;

public enum CachedConnectionType {
	SSH, JDBC
}
