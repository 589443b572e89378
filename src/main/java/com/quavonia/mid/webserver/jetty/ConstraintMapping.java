/*
 * Wraps one Jetty ConstraintMapping created through ConstraintMappingProxy and sets its path spec
 * and constraint by reflection. getConstraintMapping returns the raw object, which
 * ConstraintSecurityHandlerProxy collects into the list it gives Jetty.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class ConstraintMapping {
	private Object fConstraintMapping;
	
	public ConstraintMapping() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException {
		fConstraintMapping = ConstraintMappingProxy.getInstance().getConstraintMappingInstance();
	}
	
	public void setPathSpec(String pathSpec) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
		ConstraintMappingProxy.getInstance().setPathSpec(fConstraintMapping, pathSpec);
	}
	
	/**
	 * Takes the wrapper, not the raw Jetty object; the proxy unwraps it with getConstraint before
	 * the reflective call.
	 */
	public void setConstraint(Constraint constraint) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
		ConstraintMappingProxy.getInstance().setConstraint(fConstraintMapping, constraint);
	}
	
	public Object getConstraintMapping() {
		return fConstraintMapping;
	}
}
