/*
 * Fired by the status monitor while it gathers status; listeners add their values to it.
 */
package com.quavonia.mid.events;

import com.quavonia.monitor.StatusMonitor;

public class StatusGatheringEvent extends AMIDServerEvent {

	private final StatusMonitor fMonitor;

	public StatusGatheringEvent(StatusMonitor monitor) {
		fMonitor = monitor;
	}

	public void setStatus(String group, String name, Object value) {
		fMonitor.setStatus(group, name, value);
	}
}
