/*
 * A file syncer that stays idle after registration and starts syncing only once enable() is
 * called (e.g. by the extension that needs its files).
 */
package com.quavonia.mid.filesync;

public class DelayedFileSyncer extends AFileSyncer {

	private boolean fEnabled;

	protected DelayedFileSyncer(String instanceName, String localDirectory, ESyncerMode mode) {
		super(instanceName, localDirectory, mode);
	}

	@Override
	public synchronized void init() {
		if (fEnabled)
			super.init();
	}

	public synchronized void enable() {
		if (fEnabled)
			return;
		fEnabled = true;
		super.init();
	}
}
