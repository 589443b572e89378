/*
 * Keeps one Rhino scope per thread for MID scripts. Each constructor and each getRhinoScope call
 * checks whether a MID scope is already installed on the current context. If it is not, they enter
 * a context, install either the given scope or a fresh MIDRhinoScope with standard objects, and
 * define GlideRecordProxy in it. Controllers on the same thread therefore share one scope, and
 * setGlobal, getGlobal and removeGlobal all act on it. Because Rhino contexts are bound to
 * threads, close must run on the thread that entered the context; it deletes the scope's
 * properties and then exits every context on that thread.
 */
package com.quavonia.mid.script;

import com.glide.script.IScriptConstants;
import com.glide.script.RhinoHelper;
import com.glide.util.ClassUtil;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The run time environment in which a script is evaluated.  Currently, this is a Rhino context which is maintained in
 * state. It initializes the execution environment and is needed for the evaluation of script code. It provides access
 * to global (Java) objects and binds them to the appropriate Rhino scope.
 */
public class MIDController implements IScriptConstants
{
	private static final Logger fLogger = LoggerFactory.getLogger(MIDController.class);

	/**
	 * Creates a MIDController.
	 */
	public MIDController() {
		// Passing null lets initIfNecessary build a fresh MIDRhinoScope when no MID scope is
		// current.
		this(null);
	}

	/**
	 * Creates a MIDController within the specified Rhino scope.
	 */
	public MIDController(ScriptableObject scope) {
		// When a MID scope is already current on the thread, the given scope is ignored and the
		// existing one is kept.
		initIfNecessary(scope);
	}

	/**
	 * Returns the Rhino scope in which the MIDController was initialized.
	 * 
	 * @return An org.mozilla.javascript.ScriptableObject representing the current Rhino scope.
	 */
	public ScriptableObject getRhinoScope() {
		// Initialization runs again here, so a call made after close, when no context is current,
		// enters a new context and builds a fresh scope instead of returning null.
		initIfNecessary(null);
		return getCurrentRhinoScope();
	}

	/**
	 * Makes a Java object available in the Rhino scope and assigns it a name by which it may be accessed.  For example,
	 * a GlideRecord might be made available in the scope with the name "table".  Subsequent retrieval requires only
	 * the "table" name.
	 * 
	 * @param aName The name for the object in the Rhino scope.
	 * @param aValue The object being declared for the name.
	 */
	public void setGlobal(String aName, Object aValue) {

		Scriptable scope = getRhinoScope();
		scope.put(aName, scope, aValue);
	}

	/**
	 * Gets a global object from the current Rhino scope.  
	 * 
	 * @param aName The name associated with the object in the Rhino scope.
	 * @return The Java object associated with the name.
	 */
	public Object getGlobal(String aName) {

		Scriptable scope = getRhinoScope();
		return scope.get(aName, scope);
	}

	/**
	 * Makes a class available in the Rhino scope under its short class name.  Utilized most often for static classes.
	 * 
	 * @param aClass The class to be made available.
	 */
	public void setGlobal(Class aClass) {

		Scriptable scope = getRhinoScope();
		// Wrapping the class in NativeJavaClass lets scripts reach its static members and
		// constructors. It is stored under the short class name, which is the same name
		// removeGlobal(Class) deletes.
		NativeJavaClass njc = new NativeJavaClass(scope, aClass);
		setGlobal(ClassUtil.getShortClassName(aClass), njc);
	}

	/**
	 * Removes a global object from the Rhino scope.
	 * 
	 * @param aName The name associated with an object that is to be removed.
	 */
	public void removeGlobal(String aName) {

		getRhinoScope().delete(aName);
	}

	/**
	 * Removes a global object from the Rhino scope.
	 * 
	 * @param aClass The class to be removed.
	 */
	public void removeGlobal(Class aClass) {

		removeGlobal(ClassUtil.getShortClassName(aClass));
	}

	/**
	 * Closes a MIDController, deleting all global variables added to its Rhino scope and exiting the Rhino context
	 * entered upon its creation in order to release resources for garbage collection.
	 */
	public void close() {
		// Variables are deleted first because once releaseResources has exited every context there
		// is no current scope, and deleteVariables would return without deleting anything.
		deleteVariables();
		releaseResources();
	}

	/**
	 * Releases resources such as outstanding Rhino contexts created on the current thread.
	 */
	public void releaseResources() {
		// Exits every context entered on the current thread, not only the one this controller
		// entered, so other code on the thread loses its contexts too.
		while (Context.getCurrentContext() != null)
			Context.exit();
	}

	/**
	 * Initializes the MIDController unless a MID Rhino scope is already current.
	 */

	private void initIfNecessary(ScriptableObject oldScope) {
		if (isInitialized())
			return;
		// Reached when no context is current or no MID scope is installed on it;
		// the context entered here stays entered until releaseResources or close exits it.
		Context cx = Context.enter();
		Scriptable scope = oldScope == null ? cx.initStandardObjects(new MIDRhinoScope()) : oldScope;
		cx.putThreadLocal(MIDRhinoScope.class, scope);
		initEnvironment(scope);
	}

	/**
	 * Initializes a Scriptable object.
	 * <p>
	 * Defines the GlideRecordProxy class in the scope.
	 * 
	 * @param aScope The Rhino scope in which to initialize the environment.
	 */
	protected void initEnvironment(Scriptable aScope) {

		try {
			// Errors from defining GlideRecordProxy are logged and swallowed, so the scope is
			// still used without that class.
			ScriptableObject.defineClass(aScope, GlideRecordProxy.class, false, false);
		} catch (Exception e) {
			fLogger.error("Rhino initialization catastrophe", e);
		}
	}

	/**
	 * Determines whether a MIDController has been initialized.
	 * 
	 * @return A boolean value indicating whether a MIDController has been initialized.
	 */
	protected boolean isInitialized() {
		// A scope installed by initIfNecessary, whether a MIDRhinoScope or a supplied scope,
		// counts as initialized.
		return Context.getCurrentContext() != null && getCurrentRhinoScope() != null;
	}

	/**
	 * Returns the current Rhino scope.
	 * 
	 * @return An ScriptableObject representation of the Rhino scope.
	 */
	protected ScriptableObject getCurrentRhinoScope() {
		Context c = Context.getCurrentContext();
		// Assumes the context's global object is a ScriptableObject.
		return c == null ? null : (ScriptableObject) c.getThreadLocal(MIDRhinoScope.class);
	}

	/**
	 * Deletes all global variables from the Rhino scope in which the MIDController was initialized.
	 */
	protected void deleteVariables() {
		Scriptable scope = getCurrentRhinoScope();
		if (scope == null) {
			return;
		}
		// Removes every id reported by RhinoHelper.getPropertyIDs, so anything stored through
		// setGlobal is gone afterwards.
		String[] ids = RhinoHelper.getPropertyIDs(scope);
		for (int i = 0; i < ids.length; i++) {
			scope.delete(ids[i]);
		}
	}

}
