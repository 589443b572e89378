/*
 * Loads the Jetty ConstraintSecurityHandler class through CustomClassLoader and resolves four
 * setters on it, then creates handler instances and configures them by reflection from this
 * package's wrapper objects. load depends on AuthenticatorProxy, LoginServiceProxy and
 * HandlerProxy to supply the exact parameter classes, so the first getInstance here also loads
 * those proxies. Each setter checks the initialised flag and unwraps its wrapper argument before
 * invoke. unload clears the class, the four methods and the flag, so the next getInstance resolves
 * everything again.
 */
package com.quavonia.mid.webserver.jetty;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class ConstraintSecurityHandlerProxy extends Proxy {
	private static final String CLASS = "org.eclipse.jetty.security.ConstraintSecurityHandler";
	
	private static Class<?> fConstraintSecurityHandlerClass;
	private static Method fSetConstraintMappings;
	private static Method fSetAuthenticator;
	private static Method fSetLoginService;
	private static Method fSetHandler;
	
	private static boolean fInitialized = false;
	
	//JVM takes care of multi-thread synchronization here.
	//Make sure Instance is only created once.
	private static class SingletonHolder {
		private static final ConstraintSecurityHandlerProxy INSTANCE = new ConstraintSecurityHandlerProxy();
	}
	
	public static ConstraintSecurityHandlerProxy getInstance() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if( SingletonHolder.INSTANCE.initialize() ) {
			return SingletonHolder.INSTANCE;
		}
		throw new ClassNotFoundException();
	}
	
	private ConstraintSecurityHandlerProxy() {
	}
	
	private boolean initialize() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if( !fInitialized ) {
			// The flag is set only after all four method lookups succeed; if any dependency or
			// lookup throws, the next getInstance repeats the whole load.
			load();
			fInitialized = true;
		}
		return fInitialized;
	}
	
	@Override
	public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		super.load();
		fConstraintSecurityHandlerClass = CustomClassLoader.getInstance().loadClass(CLASS);
		// Unlike the other three setters, this one is looked up with java.util.List rather than a
		// class supplied by another proxy.
		fSetConstraintMappings = fConstraintSecurityHandlerClass.getMethod("setConstraintMappings", new Class[]{List.class});
		// setAuthenticator takes the Authenticator interface, not BasicAuthenticator, so the
		// lookup uses the interface class from AuthenticatorProxy; getMethod matches parameter
		// types exactly and would not find the setter with the concrete class.
		fSetAuthenticator = fConstraintSecurityHandlerClass.getMethod("setAuthenticator", new Class[]{AuthenticatorProxy.getInstance().getAuthenticatorClass()});
		fSetLoginService = fConstraintSecurityHandlerClass.getMethod("setLoginService", new Class[]{LoginServiceProxy.getInstance().getLoginServiceClass()});
		fSetHandler = fConstraintSecurityHandlerClass.getMethod("setHandler", new Class[]{HandlerProxy.getInstance().getHandlerClass()});
	}
	
	@Override
	public void unload() {
		fConstraintSecurityHandlerClass = null;
		fSetConstraintMappings = null;
		fSetAuthenticator = null;
		fSetLoginService = null;
		fSetHandler = null;
		fInitialized = false;
	}
	
	public Object getConstraintSecurityHandlerInstance() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if( fInitialized ) {
			return fConstraintSecurityHandlerClass.getConstructor().newInstance();
		}
		throw new NoSuchMethodException();
	}
	
	public void setConstraintMappings(Object constraintSecurityHandler, List<ConstraintMapping> constraintMappings) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
		if ( fInitialized ) {
			// Builds a new list of raw Jetty ConstraintMapping objects in the input's order,
			// because Jetty needs its own mapping objects rather than the wrappers. An empty input
			// yields an empty list, and a null input throws NullPointerException at iterator().
			List<Object> mappings = Lists.newArrayList();
			
			Iterator<ConstraintMapping> it = constraintMappings.iterator();
			while(it.hasNext()) {
				ConstraintMapping map = it.next();
				mappings.add(map.getConstraintMapping());
			}
			
			fSetConstraintMappings.invoke(constraintSecurityHandler, mappings);
		}
		else {
			throw new NoSuchMethodException();
		}
	}
	
	public void setAuthenticator(Object constraintSecurityHandler, BasicAuthenticator authenticator) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		if ( fInitialized ) {
			// Passes the BasicAuthenticator's Jetty object, which fits the Authenticator parameter
			// that fSetAuthenticator was resolved with.
			fSetAuthenticator.invoke(constraintSecurityHandler, authenticator.getBasicAuthenticator());
		}
		else {
			throw new NoSuchMethodException();
		}
	}
	
	public void setLoginService(Object constraintSecurityHandler, HashLoginService loginService) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		if ( fInitialized )  {
			fSetLoginService.invoke(constraintSecurityHandler, loginService.getHashLoginService());
		}
		else {
			throw new NoSuchMethodException();
		}
	}

	public void setHandler(Object constraintSecurityHandler, HandlerCollection collection)  throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		if( fInitialized ) {
			// The collection's raw object must be a Jetty Handler, the parameter type resolved
			// from HandlerProxy.
			fSetHandler.invoke(constraintSecurityHandler, collection.getHandlerCollection());
		}
		else {
			throw new NoSuchMethodException();
		}
	}
}
