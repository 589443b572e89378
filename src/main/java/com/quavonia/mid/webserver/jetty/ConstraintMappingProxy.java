/*
 * Loads the Jetty ConstraintMapping class through CustomClassLoader and looks up its setPathSpec
 * and setConstraint methods once. It then creates instances and calls those setters by reflection
 * on the objects passed in. getInstance loads on first use, and load also pulls in ConstraintProxy
 * because the parameter type of setConstraint is the Jetty Constraint class held by that proxy.
 * unload clears the class, both methods and the flag, so the next getInstance looks them up again.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ConstraintMappingProxy extends Proxy {
	private static final String CLASS = "org.eclipse.jetty.security.ConstraintMapping";
	
	private static Class<?> fConstraintMappingClass;
	private static Method fSetPathSpec;
	private static Method fSetConstraint;
	
	private static boolean fInitialized = false;
	
	//JVM takes care of multi-thread synchronization here.
	//Make sure Instance is only created once.
	private static class SingletonHolder {
		private static final ConstraintMappingProxy INSTANCE = new ConstraintMappingProxy();
	}
	
	public static ConstraintMappingProxy getInstance() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if( SingletonHolder.INSTANCE.initialize() ) {
			return SingletonHolder.INSTANCE;
		}
		throw new ClassNotFoundException();
	}
	
	private ConstraintMappingProxy() {
	}
	
	private boolean initialize() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		if( !fInitialized ) {
			// A failing getMethod inside load leaves the flag false, so the next getInstance
			// repeats the whole load.
			load();
			fInitialized = true;
		}
		return fInitialized;
	}
	
	@Override
	public void load() throws ClassNotFoundException, NoSuchMethodException, SecurityException, IOException {
		super.load();
		fConstraintMappingClass = CustomClassLoader.getInstance().loadClass(CLASS);
		fSetPathSpec = fConstraintMappingClass.getMethod("setPathSpec", new Class[]{String.class});
		// getMethod matches parameter types by exact Class object, so the Constraint class must
		// come from ConstraintProxy, which also loads it through CustomClassLoader; a Constraint
		// class from another loader would be a different class and would not match.
		fSetConstraint = fConstraintMappingClass.getMethod("setConstraint", new Class[]{ConstraintProxy.getInstance().getConstraintClass()});
	}
	
	@Override
	public void unload() {
		fConstraintMappingClass = null;
		fSetPathSpec = null;
		fSetConstraint = null;
		fInitialized = false;
	}
	
	public Class<?> getConstraintMappingClass() throws ClassNotFoundException {
		if( fInitialized ) {
			return fConstraintMappingClass;
		}
		throw new ClassNotFoundException();
	}
	
	public Object getConstraintMappingInstance() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if ( fInitialized ) {
			return fConstraintMappingClass.getConstructor().newInstance();
		}
		throw new NoSuchMethodException();
	}
	
	public void setPathSpec(Object constraintMapping, String pathSpec) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		if( fInitialized ) {
			fSetPathSpec.invoke(constraintMapping, pathSpec);
		}
		else {
			throw new NoSuchMethodException();
		}
	}
	
	public void setConstraint(Object constraintMapping, Constraint constraint) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		if( fInitialized ) {
			// Unwraps the Constraint wrapper so that Jetty receives its own Constraint object, the
			// type fSetConstraint was looked up with.
			fSetConstraint.invoke(constraintMapping, constraint.getConstraint());
		}
		else {
			throw new NoSuchMethodException();
		}
	}
}
