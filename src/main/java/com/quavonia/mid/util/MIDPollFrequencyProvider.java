/*
 * Sets how often the ECCQueueMonitor polls, in seconds, choosing among interactive, standard and
 * default intervals. updateFrequency picks an interval from the message priority and stamps the
 * time; backoff returns to the default. Both go through rescheduleMonitor, which touches the
 * monitor only when the interval really changes. Being at the default also gates AMB reconnection.
 */
package com.quavonia.mid.util;

import com.glideapp.ecc.ECCPriority;
import com.google.inject.Inject;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.amb.AMBClientProvider;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Monitors;
import com.quavonia.monitor.AMonitor;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.List;

public class MIDPollFrequencyProvider {

	private static final Logger fLogger = LoggerFactory.getLogger(MIDPollFrequencyProvider.class);
	private int fDefaultPollTime;
	private int fStandardPollTime;
	private int fInteractivePollTime;
	private int fCurrentPollTime;

	private Object fLock = new Object();
	private long fLastUpdatedTime;
	private final long RECONNECT_AMB_PERIOD_MS = (30 * 1000);
	private Config fConfig;
	private AMBClientProvider fAmbClient;

	@Inject
	public MIDPollFrequencyProvider(Config config) {
		fConfig = config;
		fConfig.init();
		refreshPollTimes();
		fLastUpdatedTime = System.currentTimeMillis();
		// This is read from the global Config, not taken from fDefaultPollTime, so the two can
		// differ at start.
		fCurrentPollTime = Config.get().getIntProperty(MIDConfigParameter.MID_POLL_TIME, IMIDConstants.DEFAULT_POLL_TIME_SEC);

		fConfig.registerListener(new ConfigListener());
	}
	
	public void updateFrequency(ECCPriority priority) {
		
		fLastUpdatedTime = System.currentTimeMillis();
		int pollTime = priority.equals(ECCPriority.INTERACTIVE) ? fInteractivePollTime : fStandardPollTime;

		rescheduleMonitor(pollTime);
	}
	
	/**
	 * The default interval has its own fallback when the AMB client is absent or disabled. Every
	 * interval is clamped to at least 1, so a configured 0 becomes 1. No reschedule happens here;
	 * new values apply on the next updateFrequency or backoff.
	 */
	public void refreshPollTimes() {
		if (isAMBClientDisabled()) {
			fDefaultPollTime = Math.max(fConfig.getIntProperty(MIDConfigParameter.MID_POLL_TIME, IMIDConstants.DEFAULT_POLL_TIME_SEC_WHEN_AMB_DISABLED),1); //This should never happen since the default polling time cannot be below 1, but just in case.
		} else {
			fDefaultPollTime = Math.max(fConfig.getIntProperty(MIDConfigParameter.MID_POLL_TIME, IMIDConstants.DEFAULT_POLL_TIME_SEC),1);
		}
		
		fStandardPollTime = Math.max(
				fConfig.getIntProperty(MIDConfigParameter.MID_STANDARD_POLL_TIME, IMIDConstants.DEFAULT_STANDARD_POLL_TIME_SEC), 1);
		fInteractivePollTime = Math.max(
				fConfig.getIntProperty(MIDConfigParameter.MID_INTERACTIVE_POLL_TIME, IMIDConstants.DEFAULT_INTERACTIVE_POLL_TIME_SEC), 1);
	}
	
	public void backoff() {
		rescheduleMonitor(fDefaultPollTime);
	}
	
	public int getFrequency() {
		return fCurrentPollTime;
	}

	public void reconnectAMBClientIfNecessary() {
		if (isAMBClientDisabled())
			return;

		long currentTime = System.currentTimeMillis();
		// Reconnects only after more than 30 s with no updateFrequency call while polling at the
		// default interval. isAMBClientDisabled must run first because it is what assigns
		// fAmbClient.
		if ((currentTime - fLastUpdatedTime) > RECONNECT_AMB_PERIOD_MS && fCurrentPollTime == fDefaultPollTime)
			fAmbClient.reconnect();
	}

	private boolean isAMBClientDisabled() {
		fAmbClient = MIDServer.getSingleton(AMBClientProvider.class);
		return fAmbClient == null || fAmbClient.isDisabled();
	}
	
	private void rescheduleMonitor(int pollTime) {
		synchronized (fLock) {
			// Repeating the current interval does nothing. If no monitor by that name exists, the
			// new interval is still recorded.
			if (pollTime == getFrequency())
				return;

			String mname = "ECCQueueMonitor";
			fCurrentPollTime = pollTime;
			fLogger.debug("Changing polling frequency of %s to %d seconds", mname, fCurrentPollTime);
			AMonitor monitor = Monitors.get().getMonitor(mname);
			if (monitor != null)
				monitor.rescheduleMonitor(fCurrentPollTime);
		}
	}

	private class ConfigListener implements Config.ConfigEventListener {
		public void onConfigChange(List<String> modifiedParameters) {
			refreshPollTimes();
		}

		public void onConfigShutdown() {}

		public void onConfigRestart(Config newConfig) {
			fConfig = newConfig;
			refreshPollTimes();
		}
	}
}
