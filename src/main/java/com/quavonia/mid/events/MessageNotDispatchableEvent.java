/*
 * Fired when no executor accepts a queued message; carries the reason.
 */
package com.quavonia.mid.events;

import com.glideapp.ecc.ECCMessage;

public class MessageNotDispatchableEvent extends AMIDServerEvent {
	private final ECCMessage message;
	private final String reason;

	public MessageNotDispatchableEvent(ECCMessage message, String reason) {
		this.message = message;
		this.reason = reason;
	}

	public ECCMessage getMessage() {
		return message;
	}

	public String getReason() {
		return reason;
	}

	public String toString() {
		return super.toString() + ", message=" + message + ", reason=" + reason;
	}
}
