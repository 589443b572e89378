/*
 * Holds a connection (session, server handle...) handed out by a connection factory or pool;
 * a placeholder connection may carry the exception that kept a real one from being made.
 */
package com.draritra.core_automation_common.util;

public class ConnectionWrapper<T> {
	private final T fConnection;
	private final Exception fException;

	public ConnectionWrapper(T connection) {
		this(connection, null);
	}

	public ConnectionWrapper(T connection, Exception exception) {
		fConnection = connection;
		fException = exception;
	}

	public T getConnection() {
		return fConnection;
	}

	/** @return the exception that kept a real connection from being made, or null */
	public Exception getException() {
		return fException;
	}
}
