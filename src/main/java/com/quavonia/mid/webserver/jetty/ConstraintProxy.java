/*
 * Loads the Jetty Constraint class through CustomClassLoader, caches its setName, setRoles and
 * setAuthenticate methods, and invokes them on Constraint objects it creates. The first
 * getInstance runs load. After unload clears the cache, the accessors and setters throw rather
 * than use the cleared fields, until getInstance loads again. ConstraintMappingProxy relies on
 * getConstraintClass to resolve its own setConstraint method.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ConstraintProxy extends Proxy {
	private static final String CLASS = "org.eclipse.jetty.util.security.Constraint";
	
	private static Class<?> fConstraintClass;
	private static Method fSetName;
	private static Method fSetAuthenticate;
	private static Method fSetRoles;
	
	private static boolean fInitialized = false;
	
	//JVM takes care of multi-thread synchronization here.
	//Make sure Instance is only created once.
	private static class SingletonHolder {
		private static final ConstraintProxy INSTANCE = new ConstraintProxy();
	}
	
	public static ConstraintProxy getInstance() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if( SingletonHolder.INSTANCE.initialize() ) {
			return SingletonHolder.INSTANCE;
		}
		throw new ClassNotFoundException();
	}
	
	private ConstraintProxy() {
	}
	
	private boolean initialize() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if( !fInitialized ) {
			// The flag is raised only once load has resolved the class and all three methods, so a
			// failure part-way through is retried on the next call.
			load();
			fInitialized = true;
		}
		return fInitialized;
	}
	
	@Override
	public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		super.load();
		fConstraintClass = CustomClassLoader.getInstance().loadClass(CLASS);
		fSetName = fConstraintClass.getMethod("setName", new Class[]{String.class});
		fSetRoles = fConstraintClass.getMethod("setRoles", new Class[]{String[].class});
		// setAuthenticate is looked up with the primitive boolean class; invoke unboxes the
		// Boolean it is given at call time.
		fSetAuthenticate = fConstraintClass.getMethod("setAuthenticate", new Class[]{boolean.class});
	}
	
	@Override
	public void unload() {
		fConstraintClass = null;
		fSetName = null;
		fSetAuthenticate = null;
		fSetRoles = null;
		fInitialized = false;
	}
	
	public Class<?> getConstraintClass() throws ClassNotFoundException {
		if( fInitialized ) {
			return fConstraintClass;
		}
		throw new ClassNotFoundException();
	}
	
	public Object getConstraintInstance() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if( fInitialized ) {
			// Returns a new Constraint on each call, using the public no-argument constructor.
			return fConstraintClass.getConstructor().newInstance();
		}
		throw new NoSuchMethodException();
	}
	
	public void setName(Object constraint, String name) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		if ( fInitialized ) {
			fSetName.invoke(constraint, name);
		}
		else {
			throw new NoSuchMethodException();
		}
	}
	
	public void setRoles(Object constraint, String[] roles) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		if ( fInitialized ) {
			// Wrapping the array in an Object[] is required: passed bare, a String[] would be
			// taken by the varargs of invoke as the whole argument list, so each role would become
			// a separate argument.
			fSetRoles.invoke(constraint, new Object[]{ roles });
		}
		else {
			throw new NoSuchMethodException();
		}
	}
	
	public void setAuthenticate(Object constraint, boolean authenticate) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		if ( fInitialized ) {
			fSetAuthenticate.invoke(constraint, authenticate);
		}
		else {
			throw new NoSuchMethodException();
		}
	}
}
