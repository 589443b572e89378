/*
 * The one pooled connection manager that every HTTPClient of the program shares, so idle pooled
 * connections can be closed in one place (see IdleConnectionMonitor).
 */
package com.glide.communications;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

public class HTTPConnectionManager {
	private static final HTTPConnectionManager INSTANCE = new HTTPConnectionManager();

	private final MultiThreadedHttpConnectionManager fManager = new MultiThreadedHttpConnectionManager();

	private HTTPConnectionManager() {
		fManager.getParams().setDefaultMaxConnectionsPerHost(20);
		fManager.getParams().setMaxTotalConnections(200);
	}

	public static HTTPConnectionManager getInstance() {
		return INSTANCE;
	}

	MultiThreadedHttpConnectionManager getManager() {
		return fManager;
	}

	/** Closes pooled connections idle for longer than the given milliseconds. */
	public void closeIdleConnections(long idleTimeoutMs) {
		fManager.closeIdleConnections(idleTimeoutMs);
	}
}
