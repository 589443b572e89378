/*
 * Asks that every message of a correlated (discovery) session be canceled; carries the agent correlator.
 */
package com.quavonia.mid.events;

public class CancelCorrelatedSessionEvent extends AMIDServerEvent {
	private final String correlator;

	public CancelCorrelatedSessionEvent(String correlator) {
		this.correlator = correlator;
	}

	public String getCorrelator() {
		return correlator;
	}

	public String toString() {
		return super.toString() + ", correlator=" + correlator;
	}
}
