/*
 * Base of the events that feed the performance metrics the status monitor reports; each one
 * adds its values to the metrics in update.
 */
package com.quavonia.mid.events;

import com.quavonia.mid.performance_metrics.PerformanceMetrics;

public abstract class AMetricEvent extends AMIDServerEvent {

	public abstract void update(PerformanceMetrics metrics);
}
