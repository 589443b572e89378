/*
 * Compiles and runs a JavaScript source in the thread's MID scope, caching compiled scripts by a
 * type:name key shared across all instances. evaluate enters a context, gets a Script from
 * getCompiledScript and runs it through executeCompiledScript. The Script is reused from the
 * shared LRU cache when the cached source is the same text; otherwise it is compiled under a
 * class-wide lock and cached. Errors are never thrown to the caller: one handler per error kind
 * stores the throwable and a log message for isEvaluateError, getEvaluateException and
 * getLogMessage. Compile and run counts and times are fired as metric events.
 */
package com.quavonia.mid.script;

import com.glide.script.IScriptConstants;
import com.glide.script.RhinoHelper;
import com.glide.sys.cache.SynchronizedLRUCache;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.quavonia.mid.events.GenericCounterMetricEvent;
import com.quavonia.mid.events.GenericScalarMetricEvent;
import com.quavonia.mid.services.Events;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * Represents a script being evaluated in the MID Server. Scripts are executed in a {@link MIDController run-time
 * environment} which is maintained on behalf of the MID Server.
 * <p>
 * Scripts are evaluated through the {@linkplain MIDScript#evaluate evaluate} method, which provides access to the
 * current values of any global variables associated with the run-time environment. This method calls on an
 * underlying Rhino context (Java implementation of Javascript) to execute the script.
 * 
 * <pre>
 * String scriptName = "MyScriptName";
 * String script = "... script code goes here ...";
 * 
 * MIDScript midScript = new MIDScript(MIDScriptType.AD_HOC, scriptName, script);
 *  Object result = midScript.evaluate(); 
 * </pre>
 *
 */
public class MIDScript implements IScriptConstants {

	private static final String METRIC_COMPILE_TIME = "script.compile.time"; // Counts how long
																				// compilations
																				// have taken
	private static final String METRIC_EXECUTION_TIME = "script.execution.time"; // Counts how long
																					// executions
																					// have taken
	private static final String METRIC_COMPILES = "script.compiles"; // Counts the number of
																		// compilations
	private static final String METRIC_EXECUTIONS = "script.executions"; // Counts the number of
																			// executions
	private static final String METRIC_CACHE_HIT = "script.cache.hit"; // Counts Script object
																		// cache hits
	private static final String METRIC_CACHE_MISS = "script.cache.miss"; // Counts Script object
																			// cache misses

	private static final char COLON = ':';
	private static final int LOG_COMPILE_TIME_THRESHOLD_MS = 100; // Threshold at which compile
																	// times are logged
	private static final int LOG_EXECUTION_TIME_THRESHOLD_MS = 100; // Threshold at which
																	// execution times are
																	// logged

	/**
	 * The maximum number of items stored in the compiled script cache.
	 */
	public static final int MAX_COMPILED_OBJECT_CACHE_ENTRIES = 100;

	/**
	 * A cache of the scripts that have been evaluated with a maximum of 100 items.
	 * 
	 * @see #evaluate
	 */
	public static final SynchronizedLRUCache fScriptCache = new SynchronizedLRUCache(MAX_COMPILED_OBJECT_CACHE_ENTRIES);

	private static final Logger fLogger = LoggerFactory.getLogger(MIDScript.class);

	/**
	 * The script code.
	 */
	protected String fScript;

	/**
	 * The {@link MIDScriptType} of the script.
	 */
	protected MIDScriptType fType;

	/**
	 * The name of the script.
	 */
	protected String fName;

	/**
	 * String of the form "type:name" used as a key in comparisons with items in the {@linkplain #fScriptCache script
	 * cache}.
	 * 
	 * @see #evaluate
	 */
	protected String fCacheKey;

	/**
	 * Represents a precompiled Rhino script object.  Utilized within the {@link #evaluate evaluate()} method to improve
	 * performance.
	 * 
	 * @see org.mozilla.javascript.Script
	 */
	protected Script fCompiledObject;

	/**
	 * A throwable object which is assigned the value of any throwable encountered during script evaluation or
	 * reported by the underlying Rhino engine.
	 */
	protected Throwable fEvaluateException;

	/**
	 * The log message associated with any exceptions thrown during the compilation or execution of the script.
	 */
	protected String fLogMessage;

	/**
	 * Shares the thread's current MID scope, because the controller keeps an existing
	 * MIDRhinoScope rather than making a new one. Globals set by one MIDScript are therefore
	 * visible to others evaluated on the same thread while that context stays current.
	 */
	private MIDController fController;

	/**
	 * Creates a MID script.
	 * 
	 * @param type The {@link MIDScriptType} associated with the script.
	 * @param name The name of the script.
	 * @param script The script code.
	 */
	public MIDScript(MIDScriptType type, String name, String script) {
		super();
		fController = new MIDController();

		if (StringUtil.nil(script)) {
			throw new IllegalArgumentException("Script may not be nil");
		}
		fType = type == null ? MIDScriptType.AD_HOC : type;
		// An unnamed script is named by the hex form of its text's hash code; a hash of 255 gives
		// the name ff.
		fName = (name == null) ? Integer.toHexString(script.hashCode()) : name;
		fScript = script;
		// Built from the defaulted fType and fName.
		fCacheKey = getCacheKey(fType, fName);
	}

	/**
	 * Returns the MIDScript associated with the specified {@link MIDScriptType} and script name.
	 * 
	 * @param type A {@link MIDScriptType}.
	 * @param name The name of the script.
	 * @return A MIDScript object, or null if not found.
	 */
	public static MIDScript getCachedEntry(MIDScriptType type, String name) {
		// Returns the whole cached MIDScript, holding both its source text and its compiled
		// Script, or null when the key is absent.
		return (MIDScript) fScriptCache.get(getCacheKey(type, name));
	}

	/**
	 * Returns the script code for the specified {@link MIDScriptType} and script name.
	 * 
	 * @param type A {@link MIDScriptType}.
	 * @param name The name of the script.
	 * @return A string representing the script code, or null if not found.
	 */
	public static String getCachedScript(MIDScriptType type, String name) {
		MIDScript ms = getCachedEntry(type, name);
		return (ms == null) ? null : ms.fScript;
	}

	/**
	 * Evaluates the script and returns the result.
	 * <p>
	 * The MIDController Rhino scope is handled internally by this method.
	 * <p>
	 * Upon evaluation, the script is compiled (if not already in the cache) and the resulting script object placed in
	 * the compiled script cache. The actual cache entry is an instance of MIDScript whose fCompiledObject variable is
	 * of type org.mozilla.javascript.Script. The script along with the returned script object are present in the same
	 * MIDScript object. When future evaluations occur for a given MID script by name and type, the cached script
	 * object is used, eliminating the need to recompile the script.
	 * </p>
	 * <p>
	 * The actual script is compared to the one in cache to determine if the script has been overwritten; if so, the
	 * script is recompiled.
	 * </p>
	 * <p>
	 * Any error is recorded and can be retrieved through {@link #getEvaluateException} and {@link #getLogMessage}.
	 * </p>
	 * 
	 * @see IScriptConstants
	 * @see RhinoHelper#getNativeFromRhino
	 * 
	 * @return The result of script evaluation. This can be Java primative or a ScriptableObject.
	 */
	public Object evaluate() {

		// remove any previous error
		fEvaluateException = null;
		fLogMessage = null;

		// Both the exception and the log message were cleared above; one of the handlers below
		// sets them again if this run fails.
		MIDRhinoExceptions mre = new MIDRhinoExceptions();

		Object evalResult = null;
		// The catch order matters: Rhino's specific exception types are caught before Exception,
		// and OutOfMemoryError before Throwable, so each reaches its own handler. Every handler
		// records the throwable, and evalResult stays null.
		try {
			// This entry is matched by the Context.exit in the finally block; it nests on top of
			// any context the controller already entered, so the thread's depth is the same after
			// evaluate returns.
			Context context = Context.enter();
			org.mozilla.javascript.Script script = getCompiledScript(context);
			evalResult = executeCompiledScript(context, script);
		} catch (JavaScriptException e) {
			handleJavaScriptException(mre, e);
		} catch (EcmaError e) {
			handleEcmaError(mre, e);
		} catch (EvaluatorException e) {
			handleEvaluatorException(mre, e);
		} catch (IOException e) {
			handleIOException(e);
		} catch (Exception e) {
			handleException(mre, e);
		} catch (OutOfMemoryError e) {
			handleOutOfMemory(e);
		} catch (Throwable t) {
			handleOtherError(t);
		} finally {
			Context.exit();
		}

		// After an error evalResult is still null here; the caller must read the outcome from
		// isEvaluateError or getEvaluateException.
		return RhinoHelper.getNativeFromRhino(evalResult);
	}

	/**
	 * Convenience method to evaluate an expected boolean result.
	 * 
	 * @return True if the return is exactly the string "true" or is null; false for all other cases
	 */
	public boolean evaluateBoolean() {
		Object o = evaluate();
		// A null result counts as true. Any other value counts as true only when its toString is
		// exactly "true", so Boolean.TRUE passes while "TRUE" and 1 do not.
		if (o != null) {
			String res = o.toString();
			if (!"true".equals(res))
				return false;
		}
		return true;
	}

	/**
	 * Gets the compiled script object, from the cache if present and unchanged, otherwise by compiling the script.
	 * 
	 * @param context The org.mozilla.javascript.Context object for which the script object was compiled.
	 * @return The org.mozilla.javascript.Script object.
	 * @throws IOException An exception thrown while reading the script for compilation.
	 * 
	 * @see #fCacheKey
	 * @see #fCompiledObject
	 */
	protected Script getCompiledScript(Context context) throws IOException {

		// We can be fast in many cases, just against the cache
		MIDScript midScript = getCompiledScriptFromCache();
		// Fast path without locking: the cached entry is used only when its source text equals
		// this script's, so a script redefined under the same type and name is recompiled.
		if (midScript != null && fScript.equals(midScript.fScript)) {
			Events.fire(new GenericCounterMetricEvent(METRIC_CACHE_HIT));
			return midScript.fCompiledObject;
		}

		// Taking slow path -- need to do a compile
		// Re-try cache quickly (verify not done by another thread)
		synchronized (getClass()) {
			// Checked again under the lock, which is taken on the runtime class, because another
			// thread may have compiled and cached this key between the first check and acquiring
			// the lock.
			midScript = getCompiledScriptFromCache();
			if (midScript != null && fScript.equals(midScript.fScript)) {
				Events.fire(new GenericCounterMetricEvent(METRIC_CACHE_HIT));
				return midScript.fCompiledObject;
			}

			// Compile, compile away, and put that script where it belongs
			Events.fire(new GenericCounterMetricEvent(METRIC_CACHE_MISS));
			Events.fire(new GenericCounterMetricEvent(METRIC_COMPILES));

			StopWatch sw = new StopWatch();

			// Fetching the scope through the controller ensures a MID scope is current before
			// compileReader runs.
			Scriptable scope = fController.getRhinoScope();

			Reader reader = new StringReader(fScript);

			// The cache key serves as the source name in error locations, line numbering starts at
			// 1, and the null last argument passes no security domain.
			fCompiledObject = context.compileReader(scope, reader, fCacheKey, 1, null);
			// This whole MIDScript, not just the Script, becomes the cache entry and replaces any
			// older entry for the key; the LRU cache holds at most 100 entries.
			fScriptCache.put(fCacheKey, this);

			sw.stop();

			Events.fire(new GenericScalarMetricEvent(METRIC_COMPILE_TIME, sw.getTime()));

			// Compile time is always reported as a metric but is logged only at 100 ms or more.
			if (sw.getTime() >= LOG_COMPILE_TIME_THRESHOLD_MS) {
				fLogger.info("Slow compile (" + sw.getTime() + "ms) of script: " + fCacheKey);
			}

			return fCompiledObject;
		}
	}

	/**
	 * Executes the Javascript and returns the result.
	 * 
	 * @see #fController
	 * 
	 * @param context The org.mozilla.javascript.Context object in which the Javascript is executed.
	 * @param script The org.mozilla.javascript.Script object containing the Javascript.
	 * @return The result of Javascript execution.
	 * 
	 * @throws JavaScriptException
	 */
	protected Object executeCompiledScript(Context context, Script script) throws JavaScriptException {

		Events.fire(new GenericCounterMetricEvent(METRIC_EXECUTIONS));

		StopWatch sw = new StopWatch();

		// Runs in the controller's scope, the same one setGlobal writes to, so globals set before
		// evaluate are visible to the script.
		Object result = script.exec(context, fController.getRhinoScope());

		sw.stop();

		Events.fire(new GenericScalarMetricEvent(METRIC_EXECUTION_TIME, sw.getTime()));

		if (sw.getTime() >= LOG_EXECUTION_TIME_THRESHOLD_MS) {
			fLogger.info("Slow execution (" + sw.getTime() + "ms) of script: " + fCacheKey);
		}

		return result;
	}

	/**
	 * Gets the {@linkplain #fCompiledObject precompiled} Rhino script from the {@linkplain MIDScript#fScriptCache MID
	 * Script cache}.
	 * 
	 * @return A MIDScript from the cache.
	 */
	protected MIDScript getCompiledScriptFromCache() {
		return (MIDScript) fScriptCache.get(fCacheKey);
	};

	/**
	 * Clears the {@linkplain MIDScript#fScriptCache MID Script cache} for all scripts across all {@linkplain
	 * MIDScriptType types}.
	 */
	public static void invalidateCache() {
		fScriptCache.clear();
	}

	/**
	 * Clears the {@linkplain MIDScript#fScriptCache MID Script cache} for the specific {@linkplain MIDScriptType type}.
	 * 
	 * @param type A {@link MIDScriptType}.
	 */
	public static void invalidateCache(MIDScriptType type) {
		// Keys are stored as type, colon, name, so removing every key that starts with the type
		// name and a colon drops all scripts of that type.
		String keyPrefix = new StringBuilder(type.toString()).append(COLON).toString();
		// The cache's monitor is held for the whole scan, so other code synchronizing on the cache
		// waits until the key walk and the removals are done.
		synchronized (fScriptCache) {
			Iterator it = fScriptCache.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (key.startsWith(keyPrefix)) {
					fScriptCache.remove(key);
				}
			}
		}
	}

	/**
	 * Clears the {@linkplain MIDScript#fScriptCache MID Script cache} for the given script's name and {@linkplain
	 * MIDScriptType type}.
	 * 
	 * @param type A {@link MIDScriptType}.
	 * @param name The name of the script.
	 */
	public static void invalidateCache(MIDScriptType type, String name) {
		Object obj = getCachedEntry(type, name);
		if (obj == null) {
			return;
		}
		fScriptCache.remove(getCacheKey(type, name));
	}

	/**
	 * Determines whether the last evaluation produced an error.
	 * 
	 * @return True when an error or exception occurred during the last evaluation.
	 */
	public boolean isEvaluateError() {
		return fEvaluateException != null;
	}

	/**
	 * Returns an error or exception that was thrown while running the script.
	 * 
	 * @return An {@link Throwable} that occurred during script execution.
	 */
	public Throwable getEvaluateException() {
		return fEvaluateException;
	}

	/**
	 * Returns the log message recorded for an error during the last evaluation.
	 * 
	 * @return The log message, or null if none was recorded.
	 */
	public String getLogMessage() {
		return fLogMessage;
	}

	/**
	 * Returns a cache key consisting of a script type and script name.
	 * 
	 * @param type The {@link MIDScriptType} of the script.
	 * @param name The name of the script.
	 * @return The script type and name as a string, separated by a colon.
	 * 
	 * @see MIDScript#fScriptCache
	 * @see MIDScript#fCacheKey
	 */
	private static String getCacheKey(MIDScriptType type, String name) {
		// Relies on the type's string form; a null type or name appears as the text null.
		return type + ":" + name;
	}

	/**
	 * Handles an exception that was returned by the JavaScript engine.  First attempts to analyze the detailed stack
	 * trace returned by the exception.  If an error cannot be parsed, the method logs the exception log message (and
	 * any caused by exception) returned by the exception.
	 * 
	 * @see JavaScriptException
	 * @see MIDRhinoExceptions
	 * 
	 * @param mre A MIDRhinoExceptions being thrown.
	 * @param e A JavaScriptException returned by the Rhino engine.
	 */
	private void handleJavaScriptException(MIDRhinoExceptions mre, JavaScriptException e) {

		fEvaluateException = e;
		// The log header carries the full script text, so long scripts produce long log entries.
		String script = "JavaScript evaluation error on:" + "\n";
		script += fScript + "\n";

		// When MIDRhinoExceptions can trace the error in detail, its message is used. Otherwise
		// the exception is logged, and its message plus any cause message, joined by a newline,
		// become fLogMessage.
		if (mre.detailTrace(script, e)) {
			fLogMessage = mre.getLogMessage();
		} else {
			fLogger.error(script, e);
			fLogMessage = e.getMessage();

			if (e.getCause() != null) {
				String msg = "Caused by: " + e.getCause().getMessage();
				fLogMessage += "\n" + msg;
				fLogger.error(msg);

			}
		}
	}

	/**
	 * Handles an EcmaScript exception thrown by the underlying Rhino engine.  First attempts to analyze a full stack
	 * trace with associated source information by calling the {@link MIDRhinoExceptions#analyzeStack analyzeStack}
	 * method.  If an error cannot be parsed, the error is wrapped in a {@link MIDEcmaError} and logged, unless the
	 * script starts with "parent.".
	 * 
	 * @see MIDRhinoExceptions
	 * @see MIDEcmaError
	 * 
	 * @param mre A MIDRhinoExceptions used for the analysis.
	 * @param e An EcmaError returned by the Rhino engine.
	 */
	private void handleEcmaError(MIDRhinoExceptions mre, EcmaError e) {

		fEvaluateException = e;
		boolean showStack = false;
		// showStack is false here, whereas handleException passes true.
		if (mre.analyzeStack(e, showStack)) {
			fLogMessage = mre.getLogMessage();
		} else {
			// Wrap the error with the script source and log it
			MIDEcmaError mee = new MIDEcmaError(e, fCacheKey, fScript);
			fEvaluateException = mee;
			// For scripts starting with parent. the error is neither logged nor copied into
			// fLogMessage, though fEvaluateException still holds the wrapper.
			if (!fScript.startsWith("parent.")) {
				fLogMessage = mee.getLogMessage();
				mre.logScriptError(mee, mee.getLogMessage());
			}
		}
	}

	/**
	 * Handles an Evaluator exception returned by the Javascript engine.
	 * 
	 * @see MIDRhinoExceptions#evalException
	 * 
	 * @param mre A MIDRhinoExceptions being thrown.
	 * @param e An EvaluatorException returned by the Rhino engine.
	 */
	private void handleEvaluatorException(MIDRhinoExceptions mre, EvaluatorException e) {
		fEvaluateException = e;
		// Rhino syntax and evaluation errors always go to MIDRhinoExceptions with the script text;
		// this method does no logging of its own.
		mre.evalException(e, fScript);
		fLogMessage = mre.getLogMessage();
	}

	/**
	 * Handles an IO exception thrown while reading the script.
	 * 
	 * @param e An IOException returned by the Java engine.
	 */
	private void handleIOException(IOException e) {
		fEvaluateException = e;
		fLogMessage = e.getMessage();
		// compileReader declares IOException because it reads from a Reader; here that reader is a
		// StringReader over fScript.
		fLogger.error("Error reading from StringReader", e);
	}

	/**
	 * Handles an exception returned by the JavaScript engine.  The method first attempts to analyze a detailed stack
	 * trace, then provides the exception message and cause message, if any is returned by the exception.
	 * 
	 * @param mre A MIDRhinoExceptions being thrown.
	 * @param e An Exception returned by the Rhino engine.
	 */
	private void handleException(MIDRhinoExceptions mre, Exception e) {
		this.fEvaluateException = e;
		boolean showStack = true;
		if (mre.analyzeStack(e, showStack)) {
			this.fLogMessage = mre.getLogMessage();
		} else {
			// Fallback message used when the stack cannot be analyzed; a cause message is appended
			// on its own line.
			this.fLogMessage = "MIDScript.evaluate() problem";
			fLogger.error(this.fLogMessage, e);
			if (e.getCause() != null) {
				String msg = "Caused by: " + e.getCause().getMessage();
				this.fLogMessage = fLogMessage + "\n" + msg;
				fLogger.error(msg);
			}
		}
	}

	/**
	 * Handles an out-of-memory error thrown by the Java engine.
	 * 
	 * @param e An OutOfMemory error returned by the Java engine.
	 */
	private void handleOutOfMemory(OutOfMemoryError e) {

		fEvaluateException = e;
		// Adds the detail after a colon only when the error has a message; otherwise the text is
		// "Out of memory" with a trailing space.
		fLogMessage = "Out of memory " + (e.getMessage() != null ? ": " + e.getMessage() : "");
		fLogger.error(e);
	}

	/**
	 * Handles all other errors returned by the Java engine.
	 * 
	 * @param t A Throwable object returned by the Javascript engine.
	 */
	private void handleOtherError(Throwable t) {
		fEvaluateException = t;
		fLogMessage = "Other exception " + (t.getMessage() != null ? ": " + t.getMessage() : "");
		fLogger.error(fLogMessage, t);
	}

	/**
	 * Adds an object to the global scope associated with the {@linkplain #fController MIDController}.
	 * 
	 * @param name The name of the object.
	 * @param value The object instance being added to the scope.
	 */
	public void setGlobal(String name, Object value) {

		// Writes into the thread's current MID scope through the controller, so the value stays
		// there until it is removed or a MIDController close deletes the scope's variables.
		fController.setGlobal(name, value);
	}

	/**
	 * Gets an object added to the global scope associated with the {@linkplain #fController MIDController}.
	 * 
	 * @param name The name of the object.
	 * @return The object with the specified name.
	 */
	public Object getGlobal(String name) {

		// Reads from the same current scope; a name that was never set returns Rhino's NOT_FOUND
		// marker rather than null.
		return fController.getGlobal(name);
	}

}
