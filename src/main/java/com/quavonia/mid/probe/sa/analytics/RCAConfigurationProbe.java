package com.quavonia.mid.probe.sa.analytics;

import com.glide.util.StringUtil;
import com.quavonia.analytics.util.AnalyticsProbePermitManager;
import com.draritra.sa.analytics.common.model.AnalyticProbeType;
import com.draritra.sa.analytics.common.model.RCAConfiguration;
import com.draritra.sa.analytics.common.util.AnalyticsLog;
import com.draritra.sa.analytics.common.util.AnalyticsUtil;

import java.util.Map;

/**
 * RCA configuration probe, during which inbound the configuration and adjust semaphore permits.
 * If failed to adjust how many semaphore permits, it reports an error.
 */
public class RCAConfigurationProbe extends AnalyticsProbe {
    private static AnalyticsLog fLog = AnalyticsLog.getLogger(RCAConfigurationProbe.class);
    public RCAConfigurationProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void processAnalytics() {
        String message = getParameter("RCAConfiguration");
        // On a nil message a fresh result is created to carry the error. The parameter is left in
        // place because the removal below is skipped.
        if(StringUtil.nil(message)){
            newResult();
            fLog.error("Received configuration object from instance is nil");
            setError("configuration object is nil");
            return;
        }
        RCAConfiguration configurationMessage = AnalyticsUtil.deserializeObject(message, RCAConfiguration.class);
        // Should generate error
        if(!AnalyticsProbePermitManager.get().resetSemaphoreCount(configurationMessage)) {
            newResult();
            setError("Semaphore reshuffle failed");
            fLog.error("Failed to change the number of probes");
        }
        // remove it in case MID resent it, it should process this only once.
        fParameters.remove("RCAConfiguration");
    }

    /**
     * This probe is itself gated by the CONFIG permit while it resizes the permits.
     */
    @Override
    AnalyticProbeType getAnalyticsProbeType() {
        return AnalyticProbeType.CONFIG;
    }
}
