/*
 * On each run, closes pooled HTTP connections that have been idle longer than a configured
 * threshold, through the shared HTTPConnectionManager.
 */
package com.quavonia.monitor;

import com.glide.communications.HTTPConnectionManager;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Hashtable;

public class IdleConnectionMonitor extends AMonitor implements IMIDConstants {
	private static final Logger fLogger = LoggerFactory.getLogger(IdleConnectionMonitor.class);

	public IdleConnectionMonitor(String sysId, Hashtable parameters, int intervalSeconds) { 
		super(sysId, parameters, intervalSeconds, true);
	}

	@Override
	protected void run() {
		//
		// Regularly close HTTP connections that have been idle longer than the threshold
		//
		if (Config.get().getBooleanProperty(MIDConfigParameter.ENABLE_IDLE_CONNECTION_MONITOR, true)) {
			// The switch and the threshold are read from Config again on every run, so changes
			// apply at the next run. The monitor is on by default, and the threshold defaults to
			// 30000 ms.
			int idleThreshold = Config.get().getIntProperty(MIDConfigParameter.IDLE_CONNECTION_THRESHOLD_MS, 30000);

			if (Config.get().getBooleanProperty(MIDConfigParameter.IDLE_CONNECTION_MONITOR_DEBUG, false))
				fLogger.info("close idle connections idle_threshold=" + idleThreshold + "ms check_interval=" + getIntervalSeconds() + "s");

			// With the default threshold, a connection idle for 31 seconds is closed at this run,
			// while one idle for 20 seconds is kept.
			HTTPConnectionManager.getInstance().closeIdleConnections(idleThreshold);
		}
	}

	@Override
	public String getMonitorName() {
		return "IdleConnectionMonitor";
	}
}
