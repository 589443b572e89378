/*
 * Records one remote glide record call to the instance: bytes moved, time taken, operation and
 * whether it succeeded.
 */
package com.quavonia.mid.events;

import com.quavonia.mid.performance_metrics.PerformanceMetrics;

public class RGRPerfMetricEvent extends AMetricEvent {

	private final long fBytes;
	private final long fTimeMS;
	private final String fOperation;
	private final boolean fSuccessful;

	public RGRPerfMetricEvent(long bytes, long timeMS, String operation, boolean successful) {
		fBytes = bytes;
		fTimeMS = timeMS;
		fOperation = operation;
		fSuccessful = successful;
	}

	public void update(PerformanceMetrics metrics) {
		String prefix = "rgr." + fOperation;
		metrics.count(prefix + (fSuccessful ? ".succeeded" : ".failed"), 1);
		metrics.sample(prefix + ".bytes", fBytes);
		metrics.sample(prefix + ".time", fTimeMS);
	}

	public String toString() {
		return super.toString() + ", " + fOperation + " bytes=" + fBytes + " ms=" + fTimeMS + " ok=" + fSuccessful;
	}
}
