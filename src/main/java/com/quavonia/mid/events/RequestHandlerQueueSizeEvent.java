/*
 * Holds request handler queue sizes per ECC priority on a MID server event; producers fill the map
 * with setHandlerQueueSize, and consumers read one priority at a time or the whole set through
 * toString.
 */
package com.quavonia.mid.events;

import com.glideapp.ecc.ECCPriority;

import java.util.HashMap;
import java.util.Map;

public class RequestHandlerQueueSizeEvent extends AMIDServerEvent {
	private Map<ECCPriority, Integer> fHandlerQueueSize = new HashMap<ECCPriority, Integer>();			// The map of queue sizes, by priority

	/**
	 * Get the handler queue size for the particular ECC priority
	 * @param priority ECC priority to return
	 * @return Number of requests, or -1 if not set
	 */
	public int getHandlerQueueSize(ECCPriority priority) {
		// A priority that was never set yields -1 instead of unboxing a null, so an explicitly
		// stored -1 looks the same as a missing one.
		if (!fHandlerQueueSize.containsKey(priority))
			return -1;
		else
			return fHandlerQueueSize.get(priority);
	}
	
	/**
	 * Set the handler queue size for the particular priority
	 * @param priority ECC priority
	 * @param handlerQueueSize handler queue size
	 */
	public void setHandlerQueueSize(ECCPriority priority, int handlerQueueSize) {
		fHandlerQueueSize.put(priority, handlerQueueSize);
	}
	
	public String toString() {
		StringBuilder result = new StringBuilder();
		
		result.append(super.toString());
		// HashMap order is unspecified, so the priorities appear in no fixed order after the
		// parent's text.
		for (ECCPriority priority : fHandlerQueueSize.keySet()) {
			result.append(", priority ");
			result.append(priority.toString());
			result.append(" queue size: " + fHandlerQueueSize.get(priority));
		}
		
		return result.toString();
	}
}
