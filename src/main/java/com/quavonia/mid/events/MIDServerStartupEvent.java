/*
 * Fired once the startup sequence finished; tells whether the auto upgrade may run.
 */
package com.quavonia.mid.events;

public class MIDServerStartupEvent extends AMIDServerEvent {
	private final boolean canUpgrade;

	public MIDServerStartupEvent(boolean canUpgrade) {
		this.canUpgrade = canUpgrade;
	}

	public boolean canUpgrade() {
		return canUpgrade;
	}

	public String toString() {
		return super.toString() + ", canUpgrade=" + canUpgrade;
	}
}
