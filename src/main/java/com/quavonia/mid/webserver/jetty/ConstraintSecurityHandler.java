/*
 * Wraps one Jetty ConstraintSecurityHandler created through ConstraintSecurityHandlerProxy and
 * configures it with constraint mappings, an authenticator, a login service and a handler
 * collection. Each setter takes this package's wrapper types, and the proxy unwraps them to their
 * Jetty objects before invoking the reflected setter. getConstraintSecurityHandler exposes the raw
 * Jetty object.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class ConstraintSecurityHandler {
	private Object fConstraintSecurityHandler;
	
	public ConstraintSecurityHandler() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException {
		fConstraintSecurityHandler = ConstraintSecurityHandlerProxy.getInstance().getConstraintSecurityHandlerInstance();
	}
	
	/**
	 * The proxy unwraps each ConstraintMapping in the list into a new list; the caller's list
	 * itself is not handed to Jetty.
	 */
	public void setConstraintMappings(List<ConstraintMapping> constraintMappings) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
		ConstraintSecurityHandlerProxy.getInstance().setConstraintMappings(fConstraintSecurityHandler, constraintMappings);
	}
	
	public void setAuthenticator(BasicAuthenticator authenticator) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
		ConstraintSecurityHandlerProxy.getInstance().setAuthenticator(fConstraintSecurityHandler, authenticator);
	}
	
	public void setLoginService(HashLoginService loginService) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
		ConstraintSecurityHandlerProxy.getInstance().setLoginService(fConstraintSecurityHandler, loginService);
	}
	
	public Object getConstraintSecurityHandler() {
		return fConstraintSecurityHandler;
	}

	/**
	 * Sets the collection, unwrapped by the proxy, as this security handler's inner handler.
	 */
	public void setHandler(HandlerCollection collection) throws IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
		ConstraintSecurityHandlerProxy.getInstance().setHandler(fConstraintSecurityHandler, collection);
	}
}
