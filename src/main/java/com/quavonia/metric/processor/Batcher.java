/*
 * Batching stage of the metric pipeline; counts the metric, anomaly and change records that pass
 * through it so their rates can be reported in the monitoring stats.
 */
package com.quavonia.metric.processor;

import com.draritra.sa.metric.stats.RateCounter;

public class Batcher {
    private final RateCounter fMetricRate = new RateCounter();
    private final RateCounter fAnomalyRate = new RateCounter();
    private final RateCounter fChangeRate = new RateCounter();

    public RateCounter getMetricRate() { return fMetricRate; }
    public RateCounter getAnomalyRate() { return fAnomalyRate; }
    public RateCounter getChangeRate() { return fChangeRate; }
}
