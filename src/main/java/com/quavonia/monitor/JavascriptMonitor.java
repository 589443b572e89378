/*
 * Runs a stored script as a monitor: run evaluates fScript, named by the "name" parameter, with
 * this object bound as the global "monitor", and stores the result or an error message under
 * "output". equals treats a differing script as a mismatch before the base comparison.
 */
package com.quavonia.monitor;

import com.glide.util.IGlideRecord;
import com.quavonia.mid.script.MIDScript;
import com.quavonia.mid.script.MIDScriptType;

import java.util.Hashtable;

public class JavascriptMonitor extends AMonitor { 

	private String fScript;

	public JavascriptMonitor(String sysid, Hashtable props, int pollTime) {
		super(sysid,props,pollTime);
	}

	@Override
	public String getMonitorName() {
		return "JavascriptMonitor";
	}

	@Override
	protected void run() {
		String output = null;
		MIDScript ms = new MIDScript(MIDScriptType.MONITOR, getParameter("name"), fScript);
		ms.setGlobal("monitor", this);
		Object o = ms.evaluate();
		if(ms.isEvaluateError()) {
			showError(ms.getLogMessage());
			output = "Javascript monitor evaluation error: " + ms.getLogMessage();
		} else {
			// A null result becomes an empty string, so "output" is always added.
			output = o != null ? o.toString() : "";
		}
		
		addResult("output", output);
	}

	public void setScript(String script) {
		fScript = script;
	}

	@Override
	public boolean equals(IGlideRecord eccMiGr) {
		if (!eccMiGr.getValue("script").equals(fScript))
			return false;

		return super.equals(eccMiGr);	    	
	}
}
