/*
 * A commons-pool keyed pool of connections whose borrow reports failures as automation
 * exceptions. Every pool is remembered (weakly) so that a credential reload can drop the idle
 * connections that were opened with the old credentials.
 */
package com.draritra.core_automation_common.util;

import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public abstract class AKeyedConnectionPool<K, V> extends GenericKeyedObjectPool<K, V> {
	private static final Set<AKeyedConnectionPool<?, ?>> fPools = Collections
			.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<AKeyedConnectionPool<?, ?>, Boolean>()));

	protected AKeyedConnectionPool(KeyedPooledObjectFactory<K, V> factory) {
		super(factory);
		fPools.add(this);
	}

	/**
	 * @throws the exception that kept the connection from being made; a connection placeholder
	 *         carrying one is dropped from the pool
	 */
	public V borrowConnection(K key)
			throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		V connection;
		try {
			connection = borrowObject(key);
		} catch (Exception e) {
			throw rethrow(e);
		}
		if (connection instanceof ConnectionWrapper && ((ConnectionWrapper<?>) connection).getException() != null) {
			try {
				invalidateObject(key, connection);
			} catch (Exception ignored) {
				// the placeholder is useless either way
			}
			throw rethrow(((ConnectionWrapper<?>) connection).getException());
		}
		return connection;
	}

	public void returnConnection(K key, V connection) {
		if (connection != null)
			returnObject(key, connection);
	}

	private static UnknownException rethrow(Exception e)
			throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		if (e instanceof AutomationIOException)
			throw (AutomationIOException) e;
		if (e instanceof AutomationAuthenticationException)
			throw (AutomationAuthenticationException) e;
		if (e instanceof CommandException)
			throw (CommandException) e;
		if (e instanceof UnknownException)
			throw (UnknownException) e;
		if (e instanceof RuntimeException)
			throw (RuntimeException) e;
		return new UnknownException(e.getMessage(), e);
	}

	/** Drops the idle connections of every pool. */
	static void clearAll() {
		List<AKeyedConnectionPool<?, ?>> pools;
		synchronized (fPools) {
			pools = new ArrayList<AKeyedConnectionPool<?, ?>>(fPools);
		}
		for (AKeyedConnectionPool<?, ?> p : pools)
			p.clear();
	}
}
