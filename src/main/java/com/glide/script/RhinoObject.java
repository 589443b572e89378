/*
 * A script object built by name in a scope supplied by the subclass: the global named varName is
 * called as a constructor with the given arguments (or taken as is when it is not a function), and
 * its functions can then be called from Java.
 */
package com.glide.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class RhinoObject {
	private final String fVarName;
	private final Object[] fParams;
	private Scriptable fObject;

	public RhinoObject(String varName) {
		this(varName, new Object[0]);
	}

	public RhinoObject(String varName, Object[] params) {
		fVarName = varName;
		fParams = params == null ? new Object[0] : params;
	}

	/** The scope in which varName is looked up. */
	protected abstract Scriptable getScope();

	/** The script object, built on first call; null when varName names nothing usable. */
	public Scriptable get() {
		if (fObject != null)
			return fObject;
		Context cx = Context.enter();
		try {
			Scriptable scope = getScope();
			Object value = ScriptableObject.getProperty(scope, fVarName);
			if (value instanceof Function)
				fObject = ((Function) value).construct(cx, scope, fParams);
			else if (value instanceof Scriptable)
				fObject = (Scriptable) value;
			return fObject;
		} finally {
			Context.exit();
		}
	}

	public Object callFunction(String name) {
		return callFunction(name, new Object[0]);
	}

	/** Calls the object's function with the arguments; the result is converted to Java. */
	public Object callFunction(String name, Object[] args) {
		Scriptable obj = get();
		if (obj == null)
			throw new IllegalStateException("No script object " + fVarName);
		Context cx = Context.enter();
		try {
			Object f = ScriptableObject.getProperty(obj, name);
			if (!(f instanceof Function))
				throw new IllegalArgumentException(fVarName + " has no function " + name);
			return RhinoHelper.getNativeFromRhino(((Function) f).call(cx, getScope(), obj, args));
		} finally {
			Context.exit();
		}
	}
}
