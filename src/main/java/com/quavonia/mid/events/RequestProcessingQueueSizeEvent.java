/*
 * Holds request processing queue sizes per ECC priority on a MID server event, filled through
 * setProcessingQueueSize and read back per priority or rendered in full by toString.
 */
package com.quavonia.mid.events;

import com.glideapp.ecc.ECCPriority;

import java.util.HashMap;
import java.util.Map;

public class RequestProcessingQueueSizeEvent extends AMIDServerEvent {
	private Map<ECCPriority, Integer> fProcessingQueueSize = new HashMap<ECCPriority, Integer>();			// The map of queue sizes, by priority

	/**
	 * Get the processing queue size for the particular ECC priority
	 * @param priority ECC priority to return
	 * @return Number of requests, or -1 if not set
	 */
	public int getProcessingQueueSize(ECCPriority priority) {
		// Unset priorities report -1 rather than unboxing a null, so -1 doubles as the marker for
		// a priority that was never reported.
		if (!fProcessingQueueSize.containsKey(priority))
			return -1;
		else
			return fProcessingQueueSize.get(priority);
	}
	
	/**
	 * Set the processing queue size for the particular priority
	 * @param priority ECC priority
	 * @param handlerProcessingSize handler queue size
	 */
	public void setProcessingQueueSize(ECCPriority priority, int handlerProcessingSize) {
		fProcessingQueueSize.put(priority, handlerProcessingSize);
	}
	
	public String toString() {
		StringBuilder result = new StringBuilder();
		
		result.append(super.toString());
		// Each entry adds ', priority ', the priority's toString, then ' processing: ' and the
		// count, in unspecified HashMap order.
		for (ECCPriority priority : fProcessingQueueSize.keySet()) {
			result.append(", priority ");
			result.append(priority.toString());
			result.append(" processing: " + fProcessingQueueSize.get(priority));
		}
		
		return result.toString();
	}
}
