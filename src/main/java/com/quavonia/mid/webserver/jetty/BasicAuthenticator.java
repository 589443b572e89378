/*
 * Wraps a new Jetty BasicAuthenticator, built through BasicAuthenticatorProxy when this object is
 * constructed, and exposes it as a plain Object for
 * ConstraintSecurityHandlerProxy.setAuthenticator to unwrap.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class BasicAuthenticator {
	private Object  fBasicAuthenticator;
	
	public BasicAuthenticator() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException {
		fBasicAuthenticator = BasicAuthenticatorProxy.getInstance().getBasicAuthenticatorInstance();
	}
	
	public Object getBasicAuthenticator() {
		return fBasicAuthenticator;
	}
}
