/*
 * Generic Perl monitor (ecc_monitor of type perl): runs the record's perl_script, passed in the
 * "script" parameter, with the hostname parameter as its argument when one is set.
 */
package com.quavonia.monitor.perl;

import com.glide.util.StringUtil;
import com.quavonia.monitor.APerlMonitor;

import java.util.Hashtable;

public class Monitor extends APerlMonitor {

	private static final String PERL_MONITOR = "Perl Monitor";

	public Monitor(String sysid, Hashtable props, int intervalSeconds) {
		super(sysid, props, intervalSeconds);
	}

	protected String[] getArguments() {
		String hostname = getParameter("hostname");
		return StringUtil.nil(hostname) ? new String[0] : new String[] { hostname };
	}

	public String getMonitorName() {
		return PERL_MONITOR;
	}

	@Override
	protected String getECCName() {
		String hostname = getParameter("hostname");
		return StringUtil.nil(hostname) ? getMonitorName() : getMonitorName() + " : " + hostname;
	}
}
