/*
 * Receives the messages the instance's message bus publishes on a channel the client subscribed to.
 */
package com.draritra.glide.amb;

import java.util.Map;

public interface IAMBChannelListener {
	/** @param data the message's "data" object (empty when the message has none) */
	void onMessage(Map<String, Object> data);
}
