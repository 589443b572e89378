/*
 * Asks the syncer of the given type (its instance name) to sync again.
 */
package com.quavonia.mid.events;

public class SyncedFileChangeEvent extends AMIDServerEvent {
	private final String type;

	public SyncedFileChangeEvent(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String toString() {
		return super.toString() + ", type=" + type;
	}
}
