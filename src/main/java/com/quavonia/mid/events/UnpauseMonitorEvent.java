/*
 * Asks the monitor service to resume the named monitor.
 */
package com.quavonia.mid.events;

public class UnpauseMonitorEvent extends AMIDServerEvent {
	private final String monitorName;

	public UnpauseMonitorEvent(String monitorName) {
		this.monitorName = monitorName;
	}

	public String getMonitorName() {
		return monitorName;
	}

	public String toString() {
		return super.toString() + ", monitorName=" + monitorName;
	}
}
