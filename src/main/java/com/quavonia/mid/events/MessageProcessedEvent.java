/*
 * Fired when the output of a message has been handed to the sender; carries the sys_id it responds to.
 */
package com.quavonia.mid.events;

public class MessageProcessedEvent extends AMIDServerEvent {
	private final String sysID;

	public MessageProcessedEvent(String sysID) {
		this.sysID = sysID;
	}

	public String getSysID() {
		return sysID;
	}

	public String toString() {
		return super.toString() + ", sysID=" + sysID;
	}
}
