/*
 * Asks whether a queued message (by sys_id) was already taken; the processing tracker answers.
 */
package com.quavonia.mid.events;

public class RequestCheckIfProcessedEvent extends AMIDServerEvent {

	private final String sysID;
	private boolean fAlreadyProcessed;

	public RequestCheckIfProcessedEvent(String sysID) {
		this.sysID = sysID;
	}

	public String getSysID() {
		return sysID;
	}

	public boolean isAlreadyProcessed() {
		return fAlreadyProcessed;
	}

	public void setAlreadyProcessed(boolean alreadyProcessed) {
		fAlreadyProcessed = alreadyProcessed;
	}
}
