/*
 * Records each outbound request as an entry stamped with scope, operation id, request type and
 * time, and keeps the entries in one shared list with a configured maximum size. getMetrics turns
 * the whole list into JSON. moveMetricsTo hands the entries over to another tracker of this same
 * class and empties this one.
 */
package com.quavonia.mid.outbound_tracking;

import com.glide.outbound_tracking.OutboundUsageAnalyticsConstants;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.process_flow.engine.OpDatum;
import com.draritra.process_flow.operation.JSONUtil;
import com.draritra.process_flow.outbound_source.MIDRequestSource;
import com.draritra.process_flow.outbound_tracking.IUsageMetricsTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MIDOutboundUsageMetricsTracker implements IUsageMetricsTracker {

    private static final Logger fLogger = LoggerFactory.getLogger(MIDOutboundUsageMetricsTracker.class);

    private static final int DEFAULT_MAX_EVENTS = 10000;

    private static final String GLOBAL_SCOPE = "global";
    private static final String GLOBAL_DOMAIN = "global";

    private final int fMaxEvents;
    private final List<MIDRequestSource> fMetrics;

    public MIDOutboundUsageMetricsTracker(){
        // The maximum comes from the MID configuration and falls back to 10000 when the property
        // is not set.
        fMaxEvents = Config.get().getIntProperty(MIDConfigParameter.PROCESS_FLOW_OUTBOUND_USAGE_METRICS_MAX_EVENTS_PER_PLAN, DEFAULT_MAX_EVENTS);
        // The list is synchronized so that single adds, clears and size checks coming from several
        // threads do not interleave inside it.
        fMetrics = Collections.synchronizedList(new ArrayList<>());
    }

    public void setTrackingInfo(String originId) {
        // NOP
    }

    /**
     * The entry is built before the limit is checked, so a dropped entry can still be shown in the
     * warning. valueOf throws IllegalArgumentException when requestType names no RequestType
     * constant.
     */
    public void collect(OpDatum opDatum, String requestType) {

        // Fall back to the global scope when none is set
        String scope = StringUtils.isEmpty(opDatum.scope()) ? GLOBAL_SCOPE : opDatum.scope();

        // The domain is always global
        MIDRequestSource midRequestSource = new MIDRequestSource(GLOBAL_DOMAIN, scope, opDatum.id(),
                OutboundUsageAnalyticsConstants.RequestType.valueOf(requestType),
                System.currentTimeMillis());
        // Entries past the limit are dropped, not rotated: with the default of 10000, the 10001st
        // call and every later one only log a warning.
        if(fMetrics.size() >= fMaxEvents) {
            fLogger.warn(String.format("Not saving metric. Metrics collection size equal to or greater than max=%d. %s", fMaxEvents, midRequestSource));
            return;
        }
        fMetrics.add(midRequestSource);
    }

    @Override
    public String getMetrics() {

        // The result is null both when nothing was collected and when serialization fails.
        String metricsJson = null;

        if(!fMetrics.isEmpty()) {
            try {
                synchronized (fMetrics) {
                    metricsJson = JSONUtil.toJSONString(fMetrics);
                }
            } catch (IOException e) {
                fLogger.error(e.getMessage());
            }
        }

        return metricsJson;
    }

    /**
     * Only another MIDOutboundUsageMetricsTracker receives entries; for null or any other type
     * this list is kept as it is. Otherwise the entries are added after the target's own, and then
     * this list is cleared.
     */
    public void moveMetricsTo(IUsageMetricsTracker usageMetricsTracker) {
        if(usageMetricsTracker != null && usageMetricsTracker instanceof MIDOutboundUsageMetricsTracker) {
            List<MIDRequestSource> targetMetrics = ((MIDOutboundUsageMetricsTracker) usageMetricsTracker).getMetricsList();
            synchronized (fMetrics) {
                targetMetrics.addAll(fMetrics);
                fMetrics.clear();
            }
        }
    }

    /**
     * Returns the live list and not a copy, so moveMetricsTo can add straight into another
     * tracker's storage.
     */
    List<MIDRequestSource> getMetricsList() {
        return fMetrics;
    }

}
