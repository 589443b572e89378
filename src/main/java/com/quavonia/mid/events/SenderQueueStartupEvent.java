/*
 * Fired when the sender cache starts; carries the spool files (ECCSenderQueueFile) already on disk.
 */
package com.quavonia.mid.events;

import java.util.List;

public class SenderQueueStartupEvent extends AMIDServerEvent {
	private final List files;

	public SenderQueueStartupEvent(List files) {
		this.files = files;
	}

	public List getFiles() {
		return files;
	}

	public String toString() {
		return super.toString() + ", files=" + files;
	}
}
