/*
 * Fired when an extension command message was handled.
 */
package com.quavonia.mid.events;

public class ExtensionMessageProcessedEvent extends AMIDServerEvent {
	private final String sysID;

	public ExtensionMessageProcessedEvent(String sysID) {
		this.sysID = sysID;
	}

	public String getSysID() {
		return sysID;
	}

	public String toString() {
		return super.toString() + ", sysID=" + sysID;
	}
}
