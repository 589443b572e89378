/*
 * Monitor whose interval comes from a config parameter (named by the subclass with its default);
 * when that parameter changes on the instance, the monitor is rescheduled to the new interval.
 */
package com.quavonia.monitor;

import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;

import java.time.Duration;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

public abstract class ADistributedScheduleMonitor extends AMonitor implements Config.ConfigEventListener {

	private volatile boolean fStarted;

	public ADistributedScheduleMonitor(String sysid, Hashtable props, Duration interval, boolean internal) {
		super(sysid, props, (int) interval.getSeconds(), internal);
		Config.get().registerListener(this);
	}

	/** The config parameter holding the interval in seconds, and its default. */
	protected abstract ImmutablePair<MIDConfigParameter, Integer> getScheduleIntervalParam();

	@Override
	protected void startMonitor() {
		fStarted = true;
	}

	@Override
	public void stop() {
		Config.get().removeListener(this);
		fStarted = false;
		super.stop();
	}

	public void onConfigChange(List<String> modParams) {
		ImmutablePair<MIDConfigParameter, Integer> param = getScheduleIntervalParam();
		if (modParams != null && !modParams.contains(param.getLeft().getName()))
			return;
		int seconds = Math.max(1, Config.get().getIntProperty(param.getLeft(), param.getRight()));
		if (fStarted && seconds != getIntervalSeconds())
			rescheduleMonitor(seconds);
	}

	public void onConfigRestart(Config newConfig) {
		// the listener list is carried over to the new Config
	}

	public void onConfigShutdown() {
	}
}
