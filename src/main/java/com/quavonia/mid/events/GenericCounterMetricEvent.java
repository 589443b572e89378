/*
 * Counts one occurrence of the named metric (e.g. probes.run, sender.enqueued).
 */
package com.quavonia.mid.events;

import com.quavonia.mid.performance_metrics.PerformanceMetrics;

public class GenericCounterMetricEvent extends AMetricEvent {

	private final String fName;

	public GenericCounterMetricEvent(String name) {
		fName = name;
	}

	public void update(PerformanceMetrics metrics) {
		metrics.count(fName, 1);
	}

	public String toString() {
		return super.toString() + ", " + fName;
	}
}
