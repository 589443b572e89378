/*
 * Lazily loads the Jetty Connector interface through CustomClassLoader and caches its Class
 * object, loading on the first getInstance and again after each unload.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;

public class ConnectorProxy extends Proxy {
	private static final String CLASS = "org.eclipse.jetty.server.Connector";

	private static Class<?> fConnectorClass;
	
	private static boolean fInitialized = false;
	
	/**
	 * The holder class defers construction of the single instance until getInstance first touches
	 * it, and the JVM's class initialisation guards against a second instance.
	 */
	private static class SingletonHolder {
		private static final ConnectorProxy INSTANCE = new ConnectorProxy();
	}
	
	public static ConnectorProxy getInstance() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if ( SingletonHolder.INSTANCE.initialize()) {
			return SingletonHolder.INSTANCE;
		}
		throw new ClassNotFoundException();
	}
	
	private ConnectorProxy() {
	}
	
	private boolean initialize() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if( !fInitialized ) {
			load();
			// The flag is set after load, so a failing class lookup leaves the proxy to retry on
			// the next call.
			fInitialized = true;
		}
		return fInitialized;
	}
	
	@Override
	public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		super.load();
		fConnectorClass = CustomClassLoader.getInstance().loadClass(CLASS);
	}
	
	@Override
	public void unload() {
		fConnectorClass = null;
		fInitialized = false;
	}
	
	public Class<?> getConnectorClass() throws ClassNotFoundException {
		if ( fInitialized ) {
			return fConnectorClass;
		}
		throw new ClassNotFoundException();
	}
}
