/*
 * Records one measured value of the named metric (e.g. an execution time in ms, cpu.use in %).
 */
package com.quavonia.mid.events;

import com.quavonia.mid.performance_metrics.PerformanceMetrics;

public class GenericScalarMetricEvent extends AMetricEvent {

	private final String fName;
	private final long fValue;

	public GenericScalarMetricEvent(String name, long value) {
		fName = name;
		fValue = value;
	}

	public void update(PerformanceMetrics metrics) {
		metrics.sample(fName, fValue);
	}

	public String toString() {
		return super.toString() + ", " + fName + "=" + fValue;
	}
}
