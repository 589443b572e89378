/*
 * Fired when the sender cache removes a spooled file; carries the response-to id of that file.
 */
package com.quavonia.mid.events;

public class CacheFileDeletedEvent extends AMIDServerEvent {
	private final String responseTo;

	public CacheFileDeletedEvent(String responseTo) {
		this.responseTo = responseTo;
	}

	public String getResponseTo() {
		return responseTo;
	}

	public String toString() {
		return super.toString() + ", responseTo=" + responseTo;
	}
}
