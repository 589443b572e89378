/*
 * Periodic monitor that owns the set of file syncers, keyed by each syncer's instance name. The
 * constructor registers itself for MID Server events and registers five syncers, and only then
 * calls init on each. Every run asks all syncers to update, and a SyncedFileChangeEvent is routed
 * to the one syncer whose name equals the event type.
 */
package com.quavonia.monitor;

import com.glideapp.ecc.IECC;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.SyncedFileChangeEvent;
import com.quavonia.mid.filesync.AFileSyncer;
import com.quavonia.mid.filesync.JarSyncer;
import com.quavonia.mid.filesync.MIBSyncer;
import com.quavonia.mid.filesync.NdlFileSyncer;
import com.quavonia.mid.filesync.SaUploadedFileSyncer;
import com.quavonia.mid.filesync.ScriptFileSyncer;
import com.quavonia.mid.services.Events;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
  Manages synchronizing MID Server files such as jars, MIBs and scripts.
 */
public class FileSyncer extends AMonitor implements IMIDServerEventListener, IECC, IMIDConstants {
	/**
	 * Maps instance name to AFileSyncer and is filled only in the constructor.
	 */
	private Map fSyncers;

	public FileSyncer(String sysid, Hashtable parameters, int interval) {
		super(sysid, parameters, interval, true);

		Events.registerListener(this);

		fSyncers = new HashMap();
		
		register(new JarSyncer());
		register(new MIBSyncer());
		register(new ScriptFileSyncer());
		register(new NdlFileSyncer());
		register(new SaUploadedFileSyncer());
		
		/*
		 * Allow each syncer to initialize itself after they've all been registered.
		 */
		for (Iterator it = fSyncers.values().iterator(); it.hasNext(); )
			((AFileSyncer)it.next()).init();
	}
	
	@Override
	public void run() {
		updateSyncers();
	}

	@Override
	public void onMIDServerEvent(AMIDServerEvent event) {
		if (event instanceof SyncedFileChangeEvent) {
			SyncedFileChangeEvent ev = (SyncedFileChangeEvent) event;

			// The event type is used as the map key, so it must match a syncer's instance name;
			// unknown types are ignored.
			notifySyncer(ev.getType());
		}
	}
	
    /**
	 Asks each of the syncers to update.
	 */
	private void updateSyncers() {
		for (Iterator it = fSyncers.values().iterator(); it.hasNext(); )
			((AFileSyncer)it.next()).update();
	}

	/**
	 * Returns true as soon as any one syncer reports it is syncing, and false when none do.
	 */
	public boolean areSyncing() {
		for (Iterator it = fSyncers.values().iterator(); it.hasNext(); ) {
			AFileSyncer syncer = (AFileSyncer)it.next();
			
			if (syncer.isSyncing())
				return true;
		}
		
		return false;
	}
	
    /**
     Notifies the syncer registered for the given type that its files have changed.
     */
	private void notifySyncer(String type) {
		AFileSyncer syncer = (AFileSyncer) fSyncers.get(type);
		
		if (syncer == null)
			return;
		
		syncer.changeNotify();
	}

	private void register (AFileSyncer syncer) {
		// A second syncer with the same instance name would replace the first in the map.
		fSyncers.put(syncer.getInstanceName(), syncer);
	}
	
	@Override
	public String getMonitorName() {
		return "FileSyncer";
	}
	
	public AFileSyncer get(String type) {
		return (AFileSyncer) fSyncers.get(type);
	}
}
