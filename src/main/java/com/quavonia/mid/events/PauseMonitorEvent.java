/*
 * Asks the monitor service to pause the named monitor.
 */
package com.quavonia.mid.events;

public class PauseMonitorEvent extends AMIDServerEvent {
	private final String monitorName;

	public PauseMonitorEvent(String monitorName) {
		this.monitorName = monitorName;
	}

	public String getMonitorName() {
		return monitorName;
	}

	public String toString() {
		return super.toString() + ", monitorName=" + monitorName;
	}
}
