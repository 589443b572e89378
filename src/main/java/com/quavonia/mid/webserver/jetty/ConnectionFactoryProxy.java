/*
 * Lazily loads the Jetty ConnectionFactory interface through CustomClassLoader and caches its
 * Class object for reflective lookups. The first getInstance triggers load, after which
 * getConnectionFactoryClass returns the cached class until unload resets both the class and the
 * initialised flag.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;

public class ConnectionFactoryProxy extends Proxy {
	
	private static final String CLASS = "org.eclipse.jetty.server.ConnectionFactory";
	private static Class<?> fConnectionFactoryClass;

	private static boolean fInitialized = false;
	
	//JVM takes care of multi-thread synchronization here.
	//Make sure Instance is only created once.
	private static class SingletonHolder {
		private static final ConnectionFactoryProxy INSTANCE = new ConnectionFactoryProxy();
	}
	
	public static ConnectionFactoryProxy getInstance() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if ( SingletonHolder.INSTANCE.initialize() ) {
			return SingletonHolder.INSTANCE;
		}
		throw new ClassNotFoundException();
	}
	
	private ConnectionFactoryProxy() {
	}
	
	private boolean initialize() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if ( !fInitialized ) {
			// Loading happens before the flag is set, so an exception here leaves the proxy
			// unloaded and lets a later getInstance retry.
			load();
			fInitialized = true;
		}
		return fInitialized;
	}
	
	@Override
	public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		super.load();
		fConnectionFactoryClass = CustomClassLoader.getInstance().loadClass(CLASS);
	}
	
	@Override
	public void unload() {
		fConnectionFactoryClass = null;
		fInitialized = false;
	}
	
	public Class<?> getConnectionFactoryClass() throws ClassNotFoundException {
		// The flag can be false here only on an instance that was kept after unload.
		if( fInitialized ) {
			return fConnectionFactoryClass;
		}
		throw new ClassNotFoundException();
	}
}
