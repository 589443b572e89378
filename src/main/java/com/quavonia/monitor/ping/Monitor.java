/*
 * Specializes APerlMonitor with a fixed name, a single argument from the "hostname" parameter, and
 * an ECC name joining both.
 */
package com.quavonia.monitor.ping;

import com.quavonia.monitor.APerlMonitor;

import java.util.Hashtable;

public class Monitor extends com.quavonia.monitor.APerlMonitor {

	private static final String PING_MONITOR = "Ping Monitor";
	
	public Monitor(String sysid, Hashtable props, int intervalSeconds) {
		super(sysid, props, intervalSeconds);
	}
	
	
	protected String[] getArguments() {
		return new String [] { getParameter("hostname") };
		
	}
	
	public String getMonitorName() {
		return PING_MONITOR;
	}

	@Override
	protected String getECCName() {
		return getMonitorName() + " : " +
			getParameter("hostname");
	}

}
