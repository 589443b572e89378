/*
 * Carries a configuration update (XML of parameters) sent by the instance.
 */
package com.quavonia.mid.events;

public class UpdateConfigEvent extends AMIDServerEvent {
	private final String update;

	public UpdateConfigEvent(String update) {
		this.update = update;
	}

	public String getUpdate() {
		return update;
	}

	public String toString() {
		return super.toString() + ", update=" + update;
	}
}
