/*
 * Records the outbound requests a plan run makes and gives them out as JSON.
 */
package com.draritra.process_flow.outbound_tracking;

import com.draritra.process_flow.engine.OpDatum;

public interface IUsageMetricsTracker {
    void setTrackingInfo(String originId);

    void collect(OpDatum opDatum, String requestType);

    /** The collected entries as JSON, or null when there are none. */
    String getMetrics();

    void moveMetricsTo(IUsageMetricsTracker usageMetricsTracker);
}
