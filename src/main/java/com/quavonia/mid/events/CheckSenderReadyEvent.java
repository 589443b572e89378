/*
 * Asks the sender whether it can take output; ready unless a sender answers otherwise.
 */
package com.quavonia.mid.events;

public class CheckSenderReadyEvent extends AMIDServerEvent {

	private boolean fReady = true;

	public boolean isReady() {
		return fReady;
	}

	public void setReady(boolean ready) {
		fReady = ready;
	}
}
