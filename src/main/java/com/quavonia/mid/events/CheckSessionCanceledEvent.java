/*
 * Asks whether the session a message belongs to (its agent correlator) was canceled; the
 * canceled-session tracker answers by marking the event canceled.
 */
package com.quavonia.mid.events;

public class CheckSessionCanceledEvent extends AMIDServerEvent {

	private final String correlator;
	private final String sysID;
	private boolean fCanceled;

	public CheckSessionCanceledEvent(String correlator, String sysID) {
		this.correlator = correlator;
		this.sysID = sysID;
	}

	public String getCorrelator() {
		return correlator;
	}

	public String getSysID() {
		return sysID;
	}

	public boolean isCanceled() {
		return fCanceled;
	}

	public void setCanceled(boolean canceled) {
		fCanceled = canceled;
	}

	public String toString() {
		return super.toString() + ", correlator=" + correlator + ", sysID=" + sysID;
	}
}
