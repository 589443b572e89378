/*
 * Base of every MID Server event fired through services.Events. Listeners tell events apart by
 * type; subclasses carry the values their constructors take.
 */
package com.quavonia.mid.events;

public abstract class AMIDServerEvent {

	public String toString() {
		return getClass().getSimpleName();
	}
}
