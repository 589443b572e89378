/*
 * Kinds of analytics probe; each kind has its own limit of concurrent runs.
 */
package com.draritra.sa.analytics.common.model;

public enum AnalyticProbeType {
    LEARNER, QUERY, PURGE, CONFIG
}
