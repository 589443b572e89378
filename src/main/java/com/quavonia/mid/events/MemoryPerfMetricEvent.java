/*
 * Samples the JVM heap (used, allocated and max, in MB) at the time the event is built.
 */
package com.quavonia.mid.events;

import com.quavonia.mid.performance_metrics.PerformanceMetrics;

public class MemoryPerfMetricEvent extends AMetricEvent {

	private static final long MB = 1024L * 1024L;
	private final long fUsed;
	private final long fAllocated;
	private final long fMax;

	public MemoryPerfMetricEvent() {
		Runtime rt = Runtime.getRuntime();
		fAllocated = rt.totalMemory() / MB;
		fUsed = (rt.totalMemory() - rt.freeMemory()) / MB;
		fMax = rt.maxMemory() / MB;
	}

	public void update(PerformanceMetrics metrics) {
		metrics.sample("memory.used", fUsed);
		metrics.sample("memory.allocated", fAllocated);
		metrics.sample("memory.max", fMax);
	}
}
