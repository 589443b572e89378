/*
 * Keeps the MID Server's connection to its instance. It builds the single primary Instance lazily
 * from Config on first use, then serves GlideRecords and the record factory from it. The singleton
 * registers itself as an event listener when it is constructed, so a ClearCookiesEvent clears the
 * cookies in the factory and in MIDServerInfoRemote.
 */
package com.quavonia.mid.services;

import com.glide.util.IGlideRecord;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.Instance;
import com.quavonia.mid.MIDRemoteGlideRecordFactory;
import com.quavonia.mid.MIDServerInfoRemote;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.ClearCookiesEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages the connection to the Instance that the MID Server is registered with.
 * <p>
 * The instance is used to run queries, update records, update connection files
 * etc.
 * 
 * @see IMIDConstants
 */
public class Instances implements IMIDServerEventListener, IMIDConstants {

	/** Our logger. */
	private static final Logger fLogger = LoggerFactory.getLogger(Instances.class);

	//
	// SINGLETON
	//
	private static Instances INSTANCE = null;

	//
	// COMPONENTS
	//
	/** The primary instance. */
	private Instance fPrimaryInstance;
	/** All Instances added for this MID Server. */
	private List fInstances = new ArrayList();
	/** Used to check for duplicate instance IDs. */
	private Set fIDs = new HashSet();

	//
	// CONSTRUCTION
	//
	private Instances() {
		// we're a listener
		Events.registerListener(this);
	}

	//
	// INTERFACE
	//

	/**
	 * @return the primary Instance, creating it if necessary.
	 */
	public Instance getPrimaryInstance() {
		ensureInstances();
		return fPrimaryInstance;
	}

	/**
	 * Convenience accessor bypassing accessor of primary Instance.
	 * 
	 * @param tableName the table name
	 * @return the built GlideRecord, or null if there is no primary Instance
	 */
	public IGlideRecord newGlideRecord(String tableName) {
		Instance pri = getPrimaryInstance();
		return pri == null ? null : pri.newGlideRecord(tableName);
	}

	/**
	 * Convenience accessor bypassing primary Instance. See
	 * {@link Instance#getFactory()}
	 * 
	 * @return the factory
	 */
	public MIDRemoteGlideRecordFactory getFactory() {
		Instance pri = getPrimaryInstance();
		return pri.getFactory();
	}

	//
	// IMPLEMENTATION
	//

	/**
	 * Ensure that the primary Instance has been set up.
	 */
	private void ensureInstances() {
		// The list becomes non-empty once the primary has been added, so the primary is built at
		// most once per Instances object.
		if (fInstances.size() > 0)
			return;
		ensurePrimaryInstance();
	}

	private void ensurePrimaryInstance() {
		// The MID name, the sys ID and the connection settings come from Config. init runs before
		// the instance is recorded, so if it throws, nothing is stored and the next call tries
		// again.
		Instance pri = new Instance();
		pri.setMidServerName(Config.get().getProperty(MIDConfigParameter.MID_NAME));
		pri.setSysID(Config.get().getProperty(MIDConfigParameter.MID_SYS_ID));
		pri.setConnectionConfig(Config.get().getInstanceConnectionConfig());
		pri.setPrimary(true);
		pri.init();
		addInstance(pri);
		fPrimaryInstance = pri;
	}
	
	public String getURL(){
		// Reads the field directly, so getPrimaryInstance or another method that calls
		// ensureInstances must have run first; otherwise this throws NullPointerException.
		return fPrimaryInstance.getURL();
	}

	/**
	 * Add the instance, if it represents a distinct connection.
	 * 
	 * @param instance
	 */
	private void addInstance(Instance instance) {
		// IDs are compared through the HashSet, so two Instance objects with equal getID values
		// count as the same connection, and the second one is dropped with a warning.
		if (fIDs.contains(instance.getID())) {
			fLogger.warn("Duplicate instance configuration ignored for ID: "
					+ instance.getID());
			return;
		}
		fIDs.add(instance.getID());
		fInstances.add(instance);
	}

	//
	// IMIDServerEventListener INTERFACE
	//

	/**
	 * Clear out cookies from previous session so that we may start a new one.
	 */
	@Override
	public void onMIDServerEvent(AMIDServerEvent event) {
		if (event instanceof ClearCookiesEvent) {
			// getFactory builds the primary Instance if it does not exist yet, so this event can
			// start connection setup.
			getFactory().clearCookies();
			MIDServerInfoRemote.clearAllCookies();
		}
	}

	//
	// SINGLETON
	//
	public static Instances get() {
		if (INSTANCE == null)
			INSTANCE = new Instances();
		return INSTANCE;
	}

	public static void kill() {
		// Unregisters before clearing the field so the discarded object stops receiving events.
		Events.unregisterListener(INSTANCE);
		INSTANCE = null;
	}

	public static Instances restart() {
		// Constructing the new object registers it with Events.
		INSTANCE = new Instances();
		return INSTANCE;
	}
}
