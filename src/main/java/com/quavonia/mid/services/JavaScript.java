/*
 * Runs the MIDServerInit script include once the MID server starts. The singleton registers itself
 * as an event listener when it is constructed. On a MIDServerStartupEvent it loads the include,
 * wraps it in a MIDRhinoObject and calls its process function. Any Throwable raised along the way
 * is logged rather than propagated, so startup carries on.
 */
package com.quavonia.mid.services;

import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.MIDServerStartupEvent;
import com.quavonia.mid.script.MIDRhinoObject;
import com.quavonia.mid.script.MIDScriptIncludes;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class JavaScript implements IMIDServerEventListener {

	private static final String MID_SERVER_INIT_SCRIPT_INCLUDE = "MIDServerInit";
	private static final String PROCESS = "process";
	private static JavaScript INSTANCE;
	
	private static final Logger fLogger = LoggerFactory.getLogger(JavaScript.class);
	/**
	 * Registration happens here, so obtaining an instance through get or restart is what
	 * subscribes it to events.
	 */
	private JavaScript() {
		Events.registerListener(this);
	}

	private void init(MIDServerStartupEvent event) {
		try {
			MIDScriptIncludes msi = new MIDScriptIncludes();
			msi.include(MID_SERVER_INIT_SCRIPT_INCLUDE);
			
			MIDRhinoObject midServerInit = new MIDRhinoObject(MID_SERVER_INIT_SCRIPT_INCLUDE);
			// A null here means the include produced no object, so process is skipped and only a
			// warning is logged.
			if(midServerInit.get() != null)
				midServerInit.callFunction(PROCESS);
			else
				fLogger.warn("Failed to get MID server script include 'MIDServerInit'");
			
		} catch (Throwable t) {
			fLogger.error("Exception or error in JavaScript initialize", t);
		}
	}

	public static void kill() {
		Events.unregisterListener(INSTANCE);
		INSTANCE = null;
	}
	
	/**
	 * Stores and registers a new instance. Only kill unregisters a listener.
	 */
	public static JavaScript restart() {
		INSTANCE = new JavaScript();
		return INSTANCE;
	}
	
	public static JavaScript get() {
		if (INSTANCE == null)
			INSTANCE = new JavaScript();
		return INSTANCE;
	}

	public void onMIDServerEvent(AMIDServerEvent event) {
		if (event instanceof MIDServerStartupEvent) 
			init((MIDServerStartupEvent)event);
	}
}
