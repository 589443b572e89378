/*
 * Mirrors the MIB files uploaded to the instance (ecc_agent_mib) into work/mibs and reloads the
 * MIBs when any changed.
 */
package com.quavonia.mid.filesync;

import com.quavonia.mid.events.ReloadMIBsEvent;
import com.quavonia.mid.services.Events;

public class MIBSyncer extends AFileSyncer {

	public MIBSyncer() {
		super("ecc_agent_mib", "work/mibs", ESyncerMode.ADDITIVE);
	}

	@Override
	protected void onComplete(int changed) {
		if (changed > 0)
			Events.fire(new ReloadMIBsEvent());
	}
}
