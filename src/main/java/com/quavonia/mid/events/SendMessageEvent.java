/*
 * Asks the sender to deliver a message to the instance (directly or through the spool).
 */
package com.quavonia.mid.events;

import com.glideapp.ecc.ECCMessage;

public class SendMessageEvent extends AMIDServerEvent {
	private final ECCMessage message;

	public SendMessageEvent(ECCMessage message) {
		this.message = message;
	}

	public ECCMessage getMessage() {
		return message;
	}

	public String toString() {
		return super.toString() + ", message=" + message;
	}
}
