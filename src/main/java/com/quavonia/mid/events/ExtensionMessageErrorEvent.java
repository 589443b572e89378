/*
 * Fired when an extension command message failed; carries the error text.
 */
package com.quavonia.mid.events;

public class ExtensionMessageErrorEvent extends AMIDServerEvent {
	private final String sysID;
	private final String errorMessage;

	public ExtensionMessageErrorEvent(String sysID, String errorMessage) {
		this.sysID = sysID;
		this.errorMessage = errorMessage;
	}

	public String getSysID() {
		return sysID;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String toString() {
		return super.toString() + ", sysID=" + sysID + ", errorMessage=" + errorMessage;
	}
}
