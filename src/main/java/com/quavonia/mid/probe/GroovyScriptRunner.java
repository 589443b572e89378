/*
 * Runs a Groovy script named by the script parameter, read from the Groovy directory through
 * FileSystem. The script sees the probe's fParameters and fPayload as variables, and whatever it
 * returns is stored as the groovy_result parameter.
 */
package com.quavonia.mid.probe;

import com.quavonia.mid.services.FileSystem;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The GroovyScriptRunner class extends the ScriptRunner class 
 * and interprets and executes the specified script through {@link FileSystem}
 */
public class GroovyScriptRunner extends ScriptRunner {

	public static final String GROOVY_DIR = "Groovy/";
	
	private GroovyShell fGroovyShell = new GroovyShell();
	
	public GroovyScriptRunner(Map<String, String> parameters) {
		super(parameters);
	}

	@Override
	public void probe() {
		File groovyFile = getFile();
		
		Map<String,Object> bindingMap = new HashMap<String,Object>();
		bindingMap.put("fParameters", fParameters);
		bindingMap.put("fPayload", fPayload);
		
		try {
			Script script = fGroovyShell.parse(groovyFile);
			script.setBinding(new Binding(bindingMap));
			Object resultObject = script.run();
			// String.valueOf turns a null return into the text "null".
			setParameter("groovy_result", String.valueOf(resultObject));
		} catch (IOException e) {
			// Only an IOException is recorded with setError; other exceptions from parsing or
			// running propagate out of probe.
			setError(e);
		}
	}

	/**
	 * Retrieves a reference to the script specified in the 'script' component
	 * parameter. Override to implement your own method.
	 * 
	 * @see FileSystem#getScript(String)
	 */
	protected File getFile() {
		String groovyFileName = getParameter("script");
		return getFile(groovyFileName);
	}

	/**
	 * Retrieves and returns the given Groovy script file.
	 * 
	 * @param groovyFileName
	 *            The name of the Groovy script
	 * @return File The File object that can be passed into the
	 *         <code>GroovyShell</code> object.
	 */
	protected File getFile(String groovyFileName) {
		// The name is prefixed with GROOVY_DIR, so "check.groovy" is looked up as
		// "Groovy/check.groovy".
		return FileSystem.get().getScript(GROOVY_DIR+groovyFileName);
	}

}
