/*
 * Fired when a full worker pool refused a queued message.
 */
package com.quavonia.mid.events;

import com.glideapp.ecc.ECCMessage;

public class MessageRejectedByThreadPoolEvent extends AMIDServerEvent {
	private final ECCMessage message;

	public MessageRejectedByThreadPoolEvent(ECCMessage message) {
		this.message = message;
	}

	public ECCMessage getMessage() {
		return message;
	}

	public String toString() {
		return super.toString() + ", message=" + message;
	}
}
