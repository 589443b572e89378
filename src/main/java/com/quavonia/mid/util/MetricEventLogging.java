/*
 * Tells whether each event sent to the instance event table is also written to the log; set by
 * the mid.log.metric_events configuration parameter (default off).
 */
package com.quavonia.mid.util;

import com.quavonia.mid.services.Config;

public class MetricEventLogging {

	private static final String EVENT_LOGGING_PARAM = "mid.log.metric_events";
	private static final MetricEventLogging INSTANCE = new MetricEventLogging();

	public static MetricEventLogging getInstance() {
		return INSTANCE;
	}

	public boolean isEventLogging() {
		return Config.get().getBooleanProperty(EVENT_LOGGING_PARAM, false);
	}
}
