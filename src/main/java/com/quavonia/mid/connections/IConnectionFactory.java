/*
 * Makes connections for a ConnectionCachePool: create builds a new connection for the pool,
 * allowed is the most connections the pool may hold, getType the kind of connection made.
 */
package com.quavonia.mid.connections;

public interface IConnectionFactory {
	AConnection create(ConnectionCachePool ccPool);

	int allowed();

	CachedConnectionType getType();
}
