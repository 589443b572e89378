/*
 * Base of commons-pool factories for keyed connection pools: the pool's create() makes a new
 * connection through createConnection; subclasses wrap, validate and destroy them.
 */
package com.draritra.core_automation_common.util;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;

public abstract class AConnectionPoolFactory<K, V> extends BaseKeyedPooledObjectFactory<K, V> {

	protected abstract V createConnection(K key) throws Exception;

	@Override
	public V create(K key) throws Exception {
		return createConnection(key);
	}
}
