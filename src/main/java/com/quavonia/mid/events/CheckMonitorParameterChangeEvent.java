/*
 * Asks whether the instance-side parameters of a monitor changed; the monitor service answers by
 * marking the event changed.
 */
package com.quavonia.mid.events;

public class CheckMonitorParameterChangeEvent extends AMIDServerEvent {

	private final String monitorID;
	private boolean fChanged;

	public CheckMonitorParameterChangeEvent(String monitorID) {
		this.monitorID = monitorID;
	}

	public String getMonitorID() {
		return monitorID;
	}

	public boolean changed() {
		return fChanged;
	}

	public void setChanged(boolean changed) {
		fChanged = changed;
	}
}
