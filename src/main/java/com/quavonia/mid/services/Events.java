/*
 * Delivers MID Server events to registered listeners through a replaceable singleton. Registration
 * rebuilds the listener array under a lock. Firing takes the current array under the same lock,
 * then calls the listeners outside it, so a listener that registers or unregisters during dispatch
 * affects only later events.
 */
package com.quavonia.mid.services;

import com.google.common.collect.Sets;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Set;

/**
 * Generic events otherwise not specified (see AMIDServerEvent). Listeners will
 * see what they care about.
 */
public class Events {

	private static final Logger fLogger = LoggerFactory.getLogger(Events.class);

	//
	// SINGLETON
	//
	private static Events INSTANCE = null;

	/**
	 * The array is replaced, never modified in place, so an array read by internalFire stays
	 * unchanged while it is iterated.
	 */
	private IMIDServerEventListener fEventListeners[] = new IMIDServerEventListener[0];
	private Object fLock = new Object();

	//
	// CONSTRUCTION
	//
	private Events() {
		// shouldn't be constructable except through get()
	}

	/** Fire an event to all interested listeners. */
	public static void fire(AMIDServerEvent event) {
		get().internalFire(event);
	}

	public static void registerListener(IMIDServerEventListener listener) {
		get().internalRegisterListener(listener);
	}

	public static void unregisterListener(IMIDServerEventListener listener) {
		get().internalUnregisterListener(listener);
	}

	//// SINGLETON
	public static synchronized Events get() {
		if (INSTANCE == null)
			INSTANCE = new Events();
		return INSTANCE;
	}

	/**
	 * Drops the instance; the next get() builds a new one with no listeners.
	 */
	public static synchronized void kill() {
		INSTANCE = null;
	}

	/**
	 * Replaces the instance, so listeners registered on the old one stop receiving events fired
	 * through get().
	 */
	public static synchronized Events restart() {
		INSTANCE = new Events();
		return INSTANCE;
	}

	//
	// IMPLEMENTATION
	//
	private void internalRegisterListener(IMIDServerEventListener listener) {
		synchronized (fLock) {
			// Passing through a HashSet makes repeated registration of the same listener a no-op,
			// but dispatch order is not kept.
			Set<IMIDServerEventListener> listeners = Sets.newHashSet(fEventListeners);
			listeners.add(listener);
			fEventListeners = listeners.stream().toArray(IMIDServerEventListener[]::new);
		}
	}

	private void internalUnregisterListener(IMIDServerEventListener listener) {
		synchronized (fLock) {
			Set<IMIDServerEventListener> listeners = Sets.newHashSet(fEventListeners);
			listeners.remove(listener);
			fEventListeners = listeners.stream().toArray(IMIDServerEventListener[]::new);
		}
	}

	private void internalFire(AMIDServerEvent event) {
		/*
		 * copy as may mutate when removing
		 */
		IMIDServerEventListener[] listeners = null;
		synchronized (fLock) {
			listeners = fEventListeners;
		}

		for (IMIDServerEventListener listener : listeners) {
			// A null passed to registerListener ends up in the array, so null entries are skipped
			// here.
			if (listener != null)
				listener.onMIDServerEvent(event);
		}
		fLogger.debug("Event: " + event.toString());
	}

}
