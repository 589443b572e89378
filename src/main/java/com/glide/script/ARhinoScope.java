/*
 * Base of a top-level Rhino scope with a name and a display name (the script class name). Subclasses
 * supply the handlers that resolve names the scope does not hold.
 */
package com.glide.script;

import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

public abstract class ARhinoScope extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	private final String fName;
	private final String fDisplayName;

	protected ARhinoScope(String name, String displayName) {
		fName = name;
		fDisplayName = displayName;
	}

	public String getName() {
		return fName;
	}

	@Override
	public String getClassName() {
		return fDisplayName;
	}

	@SuppressWarnings("rawtypes")
	protected abstract ArrayList getScopeHandlers();
}
