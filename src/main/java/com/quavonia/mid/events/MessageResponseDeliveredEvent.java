/*
 * Fired when the response to a message was inserted on the instance directly or from the spool.
 */
package com.quavonia.mid.events;

public class MessageResponseDeliveredEvent extends AMIDServerEvent {
	private final String sysID;

	public MessageResponseDeliveredEvent(String sysID) {
		this.sysID = sysID;
	}

	public String getSysID() {
		return sysID;
	}

	public String toString() {
		return super.toString() + ", sysID=" + sysID;
	}
}
