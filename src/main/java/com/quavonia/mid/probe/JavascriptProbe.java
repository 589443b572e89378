/*
 * Runs JavaScript on the MID Server as a probe: either an inline snippet from the "script"
 * parameter or a MID Server Script Include chosen by the "name" parameter. Both paths build a
 * MIDScript of type PROBE, expose this probe to the script as the global "probe", evaluate it, and
 * record any evaluation error with setError. Only the inline path writes an output result. The
 * prefix and suffix fields shape the class name used to find and instantiate the include.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.quavonia.mid.script.MIDScript;
import com.quavonia.mid.script.MIDScriptIncludes;
import com.quavonia.mid.script.MIDScriptType;

import java.util.Map;

import org.mozilla.javascript.Undefined;

/**
 * This probe executes a JavaScript snippet, or a MID Server Script Include, in the MID environment.
 */
public class JavascriptProbe extends AProbe {

	/**
	 * Prepended to the "name" parameter when forming the script include class name; when null,
	 * nothing is added.
	 */
	private String fScriptPrefix;
	private String fScriptSuffix;
	
    /**
     * Leaves prefix and suffix null, so the script include name is exactly the "name" parameter.
     */
    public JavascriptProbe(Map<String, String> parameters) {
        super(parameters); 
    }

    /**
     * The constructor with a script prefix and suffix that are added around the
     * name of the script include to run.
     */
    public JavascriptProbe(Map<String, String> parameters, String scriptPrefix, String scriptSuffix) {
        super(parameters);
        fScriptPrefix = scriptPrefix;
        fScriptSuffix = scriptSuffix;
    }

    /**
     * 
     * Execute the Probe.
     * 
     * @see com.quavonia.mid.probe.AProbe#probe()
     */
    @Override
    public void probe() {
    	String output = null;
    	String script = getParameter("script");
    	// An inline script takes precedence; the script include path runs only when "script" is
    	// nil per StringUtil.
    	if (StringUtil.notNil(script)) {
    		MIDScript ms = new MIDScript(MIDScriptType.PROBE, getParameter("name"), script);
        	// Makes this probe reachable from the snippet as probe, so the script can call back
        	// into it.
        	ms.setGlobal("probe", this);
            Object o= ms.evaluate();
            if (ms.isEvaluateError()) {
            	setError(ms.getLogMessage());
            	output = "Evaluation error: " + ms.getLogMessage();
            } else {
                // Null and JavaScript undefined both become an empty string, so a script with no
                // return value still yields an output result.
                output = (o == null || (o instanceof Undefined))? "" : o.toString();
            }
    		// Reached on both branches, so an evaluation error also comes back as output text
    		// prefixed with "Evaluation error: ".
    		createOutputResult(output);
    	} else {
        	String midServerScriptInclude = getScriptIncludeClassname();
        	MIDScriptIncludes mi = new MIDScriptIncludes();
        	// Tests the composed name, so a prefix or suffix makes this branch unreachable even
        	// when the name itself is empty.
        	if (StringUtil.nil(midServerScriptInclude)) {
        		setError("There was no MID Server Script Include specified to be run in the name field.");
        	} else if (!mi.isScriptInclude(midServerScriptInclude)) {
        		setError(String.format("MID Server Script Include %s does not exist", midServerScriptInclude));
        	} else {
        		//  The script include has been specified and exists.  Create the code snippet that will instantiate it 
        		//  and run it, and pass it as a script to be run.
            	script = "var mssi = new " + midServerScriptInclude + "(this.probe); " +
        			"try {mssi.run();} catch(ex) {ms.log(ex); mssi.setError(ex);}";
            	// The generated snippet passes this.probe, the global set on the next line, into
            	// the include's constructor. Exceptions from run() are caught inside the script
            	// and handed to the include's setError, so they do not surface as evaluation
            	// errors.
            	MIDScript ms = new MIDScript(MIDScriptType.PROBE, getParameter("name"), script);
            	ms.setGlobal("probe", this);
                ms.evaluate();
                if (ms.isEvaluateError()) {
                	setError(ms.getLogMessage());
                }
        	}
    	}
    }

	/**
	 * Construct the name of the script include.  The prefix and the suffix, if any, are added
	 * to the name given.
	 */
	private String getScriptIncludeClassname() {
		// For example, prefix "Pre", name "Foo" and a null suffix give "PreFoo".
		StringBuilder buffer = new StringBuilder();
		if (fScriptPrefix != null) {
			buffer.append(fScriptPrefix);
		}
		buffer.append(getParameter("name"));
		if (fScriptSuffix != null) {
			buffer.append(fScriptSuffix);
		}
		return buffer.toString();
	}
}
