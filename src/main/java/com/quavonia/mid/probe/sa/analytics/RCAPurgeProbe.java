package com.quavonia.mid.probe.sa.analytics;

import com.glide.util.StringUtil;
import com.quavonia.analytics.executor.RCAPurgeDataExecutor;
import com.draritra.sa.analytics.common.model.AnalyticProbeType;
import com.draritra.sa.analytics.common.model.RCAPurgeData;
import com.draritra.sa.analytics.common.util.AnalyticsLog;
import com.draritra.sa.analytics.common.util.AnalyticsUtil;

import java.util.Map;

/**
 * RCA AnalyticsProbe that purges the observation files listed in the received purge data.
 * Empty/null or invalid purge data is reported as an error.
 * setError if failed to purge some observation files.
 */
public class RCAPurgeProbe extends AnalyticsProbe {
    private static AnalyticsLog fLog = AnalyticsLog.getLogger(RCAPurgeProbe.class);
    public RCAPurgeProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void processAnalytics() {
        // The result is created first so that early returns carry their error. Those returns also
        // leave the parameter in place.
        newResult();

        String message = getParameter("RCAPurgeData");
        if(StringUtil.nil(message)) {
            setError("Empty serialized object");
            return;
        }

        RCAPurgeData rawInput = AnalyticsUtil.deserializeObject(message, RCAPurgeData.class);
        // Null and invalid purge data are both rejected before the executor is called.
        if(rawInput == null || !rawInput.isValid()) {
            String errorMsg = "Empty/Invalid purge data received from instance";
            fLog.warn(errorMsg);
            setError(errorMsg);
            return;
        }

        RCAPurgeDataExecutor purgeExecutor = new RCAPurgeDataExecutor();
        RCAPurgeData purgedData = purgeExecutor.purge(rawInput);
        // The serialized purge outcome is returned even when only part of the purge succeeded.
        setAttribute("RCAPurgeData", AnalyticsUtil.serializeObject(purgedData));
        // Success is judged by count alone. If 5 ids are sent and 4 come back, the probe is an
        // error; equal counts mean full success.
        if (purgedData.getObservationIds().size() != rawInput.getObservationIds().size())
            setError("Some observation files are not successfully purged");


        // remove it in case MID resent it, it should process this only once.
        fParameters.remove("RCAPurgeData");
    }

    @Override
    AnalyticProbeType getAnalyticsProbeType() {
        return AnalyticProbeType.PURGE;
    }
}
