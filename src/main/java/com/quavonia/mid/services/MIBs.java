/*
 * The MID Server's SNMP MIB set: loads the standard and the synced MIB files in the background on
 * first use and again when a ReloadMIBsEvent arrives (e.g. after the MIB files changed).
 */
package com.quavonia.mid.services;

import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.ReloadMIBsEvent;
import com.quavonia.monitor.snmp.SNMP_MIBs;

public class MIBs extends SNMP_MIBs implements IMIDServerEventListener {

	private static MIBs INSTANCE;

	private MIBs() {
		Events.registerListener(this);
		init();
	}

	public static synchronized MIBs get() {
		if (INSTANCE == null)
			INSTANCE = new MIBs();
		return INSTANCE;
	}

	public static synchronized void kill() {
		if (INSTANCE != null)
			Events.unregisterListener(INSTANCE);
		INSTANCE = null;
	}

	public void onMIDServerEvent(AMIDServerEvent event) {
		if (event instanceof ReloadMIBsEvent)
			init();
	}
}
