/*
 * Fired when a queued message is dropped because its session was canceled.
 */
package com.quavonia.mid.events;

public class MessageCanceledEvent extends AMIDServerEvent {
	private final String sysID;

	public MessageCanceledEvent(String sysID) {
		this.sysID = sysID;
	}

	public String getSysID() {
		return sysID;
	}

	public String toString() {
		return super.toString() + ", sysID=" + sysID;
	}
}
