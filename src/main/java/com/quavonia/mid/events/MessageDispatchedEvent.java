/*
 * Fired when a queued message was handed to an executor.
 */
package com.quavonia.mid.events;

import com.glideapp.ecc.ECCMessage;

public class MessageDispatchedEvent extends AMIDServerEvent {
	private final ECCMessage message;

	public MessageDispatchedEvent(ECCMessage message) {
		this.message = message;
	}

	public ECCMessage getMessage() {
		return message;
	}

	public String toString() {
		return super.toString() + ", message=" + message;
	}
}
