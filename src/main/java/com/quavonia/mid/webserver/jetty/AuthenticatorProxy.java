/*
 * Lazily loads the Jetty Authenticator class through CustomClassLoader and hands it to other
 * proxies that need it as a reflective parameter type. getInstance triggers the load on first use,
 * and unload clears the cached class so that the next getInstance loads it again.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;

public class AuthenticatorProxy extends Proxy {

	private static final String CLASS = "org.eclipse.jetty.security.Authenticator";
	
	private static Class<?> fAuthenticatorClass;
	
	private static boolean fInitialized = false;
	
	//JVM takes care of multi-thread synchronization here.
	//Make sure Instance is only created once.
	private static class SingletonHolder{
		private static final AuthenticatorProxy INSTANCE = new AuthenticatorProxy();
	}
	
	public static AuthenticatorProxy getInstance() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if( SingletonHolder.INSTANCE.initialize() ) {
			return SingletonHolder.INSTANCE;
		}
		throw new ClassNotFoundException();
	}
	
	private AuthenticatorProxy() {
	}
	
	private boolean initialize() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if(!fInitialized) {
			// fInitialized is set only after load returns, so a failed load leaves it false and
			// the next call retries.
			load();
			fInitialized = true;
		}
		return fInitialized;
	}
	
	@Override
	public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		super.load();
		fAuthenticatorClass = CustomClassLoader.getInstance().loadClass(CLASS);
	}
	
	@Override
	public void unload() {
		fAuthenticatorClass = null;
		fInitialized = false;
	}
	
	/**
	 * Throws rather than returning null when this instance was kept past an unload.
	 */
	public Class<?> getAuthenticatorClass() throws ClassNotFoundException {
		if ( fInitialized ) {
			return fAuthenticatorClass;
		}
		throw new ClassNotFoundException();
	}
}
