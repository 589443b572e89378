/*
 * Specializes APerlMonitor with a fixed name, also used as its ECC name, and arguments drawn from
 * the optional "mysql_exe" parameter.
 */
package com.quavonia.monitor.mysqlstats;

import com.quavonia.monitor.APerlMonitor;

import java.util.Hashtable;

public class Monitor extends com.quavonia.monitor.APerlMonitor {

	private static final String MYSQL_EXE = "mysql_exe";
	private static final String MYSQLSTATS_MONITOR = "MySQLStats Monitor";

	public Monitor(String sysid, Hashtable props, int intervalSeconds) {
		super(sysid, props, intervalSeconds);
	}

	public String getMonitorName() {
		return MYSQLSTATS_MONITOR;
	}

	@Override
	protected String[] getArguments() {
		String mysqlExe = getParameter(MYSQL_EXE);
		// A set mysql_exe value becomes the sole argument.
		if (mysqlExe != null)
			return new String[] { mysqlExe };

		// Otherwise an empty array rather than null.
		return new String[0];
	}

	@Override
	protected String getECCName() {
		return getMonitorName();
	}

}
