/*
 * Cleans up the Rhino engine state of the current thread.
 */
package com.glide.script;

import org.mozilla.javascript.Context;

public class RhinoEnvironment {
	private RhinoEnvironment() {
	}

	/** Exits every Rhino context still entered on the current thread. */
	public static void exit() {
		while (Context.getCurrentContext() != null)
			Context.exit();
	}
}
