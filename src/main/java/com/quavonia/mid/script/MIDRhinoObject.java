/*
 * Base for Rhino objects used from MID scripts. Each constructor passes the variable name and its
 * arguments, packed into an Object array, up to RhinoObject, and getScope supplies the thread's
 * MID scope.
 */
package com.quavonia.mid.script;

import com.glide.script.RhinoObject;

import org.mozilla.javascript.Scriptable;

/**
 * The parent class for wrapping Rhino scriptable objects invoked from within a MID script.
 */
public class MIDRhinoObject extends RhinoObject {

	/**
	 * Constructs a MIDRhinoObject.
	 * 
	 * @param varName The name of the scriptable object being wrapped.
	 */
	public MIDRhinoObject(String varName) {
		super(varName);
	}

	/**
	 * Constructs a MIDRhinoObject.
	 * 
	 * @param varName The name of the scriptable object being wrapped.
	 * @param param1 First string parameter.
	 */
	public MIDRhinoObject(String varName, String param1) {
		// One to three string arguments are packed into an array in order, the same form the
		// Object[] constructor takes.
		super(varName, new Object[] { param1 });
	}

	/**
	 * Constructs a MIDRhinoObject.
	 * 
	 * @param varName The name of the scriptable object being wrapped.
	 * @param param1 First string parameter.
	 * @param param2 Second string parameter.
	 */
	public MIDRhinoObject(String varName, String param1, String param2) {
		super(varName, new Object[] { param1, param2 });
	}

	/**
	 * Constructs a MIDRhinoObject.
	 * 
	 * @param varName The name of the scriptable object being wrapped.
	 * @param param1 First string parameter.
	 * @param param2 Second string parameter.
	 * @param param3 Third string parameter.
	 */
	public MIDRhinoObject(String varName, String param1, String param2, String param3) {
		super(varName, new Object[] { param1, param2, param3 });
	}

	/**
	 * Constructs a MIDRhinoObject.
	 * 
	 * @param varName The name of the scriptable object being wrapped.
	 * @param params An array of parameters of indeterminate types.
	 */
	public MIDRhinoObject(String varName, Object[] params) {
		super(varName, params);
	}

	protected Scriptable getScope() {
		// Builds a new MIDController on every call; it reuses the thread's current MID scope when
		// there is one, and otherwise enters a context and creates a fresh scope.
		MIDController controller = new MIDController();
		return controller.getRhinoScope();
	}

}
