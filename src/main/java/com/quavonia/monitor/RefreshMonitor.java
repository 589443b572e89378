/*
 * Fires a refresh-instance-information event each time the distributed schedule runs it, with its
 * interval given in seconds and its schedule parameter tied to the refresh rate setting.
 */
package com.quavonia.monitor;

import com.quavonia.mid.events.RefreshInstanceInformationEvent;
import com.quavonia.mid.services.Events;
import com.draritra.commons.MIDConfigParameter;

import java.time.Duration;
import java.util.Hashtable;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class RefreshMonitor extends ADistributedScheduleMonitor {
	
	public RefreshMonitor(String sysid, Hashtable props, int intervalSeconds) {
		super(sysid, props, Duration.ofSeconds(intervalSeconds),true);        
	}

	@Override
	protected void run() {
		Events.fire(new RefreshInstanceInformationEvent());
	}

	@Override
	public String getMonitorName() {
		return "RefreshMonitor";
	}
	
	@Override
	protected ImmutablePair<MIDConfigParameter, Integer> getScheduleIntervalParam() {
		// Reports REFRESH_RATE as the schedule interval setting, paired with the fixed value 65.
		return new ImmutablePair<MIDConfigParameter, Integer>(MIDConfigParameter.REFRESH_RATE, 65);
	}

}
