/*
 * Wraps one Jetty Constraint object created by ConstraintProxy and sets its name, authentication
 * flag and roles by reflection. Each setter goes through ConstraintProxy.getInstance, which loads
 * the class and methods if they are not loaded. getConstraint yields the raw object that
 * ConstraintMappingProxy passes to Jetty.
 */
package com.quavonia.mid.webserver.jetty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class Constraint {
	private Object fConstraint;

	public Constraint() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, IOException {
		fConstraint = ConstraintProxy.getInstance().getConstraintInstance();
	}
	
	public void setName(String name) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
		ConstraintProxy.getInstance().setName(fConstraint, name);
	}

	public void setAuthenticate(boolean authenticate) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
		ConstraintProxy.getInstance().setAuthenticate(fConstraint, authenticate);
	}
	
	/**
	 * The array reaches Jetty as a single argument; ConstraintProxy.setRoles wraps it so that
	 * invoke does not spread it into separate arguments.
	 */
	public void setRoles(String[] roles) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, SecurityException, IOException {
		ConstraintProxy.getInstance().setRoles(fConstraint, roles);
	}
	
	public Object getConstraint() {
		return fConstraint;
	}
}
