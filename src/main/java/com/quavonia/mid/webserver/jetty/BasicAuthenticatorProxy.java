/*
 * Lazily loads the Jetty BasicAuthenticator class through CustomClassLoader and builds new
 * instances of it with its public no-argument constructor. getInstance runs the load on first use,
 * and unload drops the cached class so that the following getInstance loads it afresh.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class BasicAuthenticatorProxy extends Proxy {

	private static final String CLASS = "org.eclipse.jetty.security.authentication.BasicAuthenticator";
	
	private static Class<?> fBasicAuthenticatorClass;
	
	private static boolean fInitialized = false;
	
	//JVM takes care of multi-thread synchronization here.
	//Make sure Instance is only created once.
	private static class SingletonHolder{
		private static final BasicAuthenticatorProxy INSTANCE = new BasicAuthenticatorProxy();
	}
	
	public static BasicAuthenticatorProxy getInstance() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if( SingletonHolder.INSTANCE.initialize() ) {
			return SingletonHolder.INSTANCE;
		}
		throw new ClassNotFoundException();
	}
	
	private BasicAuthenticatorProxy() {
		
	}
	
	private boolean initialize() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if(!fInitialized) {
			// The flag flips only after load succeeds, so an exception from the class loader
			// leaves the proxy uninitialised and the next getInstance tries again.
			load();
			fInitialized = true;
		}
		return fInitialized;
	}
	
	@Override
	public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		super.load();
		fBasicAuthenticatorClass = CustomClassLoader.getInstance().loadClass(CLASS);
	}
	
	@Override
	public void unload() {
		fBasicAuthenticatorClass = null;
		fInitialized = false;
	}
	
	public Object getBasicAuthenticatorInstance() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if ( fInitialized ) {
			// Each call returns a fresh object; getConstructor finds only a public no-argument
			// constructor and throws NoSuchMethodException otherwise.
			return fBasicAuthenticatorClass.getConstructor().newInstance();
		}
		throw new NoSuchMethodException();
	}
}
