/*
 * Fired when a worker has finished processing a message.
 */
package com.quavonia.mid.events;

public class MessageProcessingCompletedEvent extends AMIDServerEvent {
	private final String sysID;

	public MessageProcessingCompletedEvent(String sysID) {
		this.sysID = sysID;
	}

	public String getSysID() {
		return sysID;
	}

	public String toString() {
		return super.toString() + ", sysID=" + sysID;
	}
}
