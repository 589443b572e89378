/*
 * Deletes the observation files named by the instance's purge data and answers with a copy of
 * the purge data that lists only the observations actually removed (or already absent).
 */
package com.quavonia.analytics.executor;

import com.draritra.sa.analytics.common.model.RCAPurgeData;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.analytics.provider.PNLProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RCAPurgeDataExecutor {
    private static final AnalyticsLog fLog = AnalyticsLog.getLogger(RCAPurgeDataExecutor.class);

    public RCAPurgeData purge(RCAPurgeData data) {
        List<Object> failed = new ArrayList<>();
        for (Object id : data.getObservationIds()) {
            File f = new File(PNLProvider.getObservationsDir(), id + ".json");
            if (f.exists() && !f.delete()) {
                fLog.warn("Failed to purge observation file " + f);
                failed.add(id);
            }
        }
        RCAPurgeData purged = new ObjectMapper().convertValue(data, RCAPurgeData.class);
        purged.getObservationIds().removeAll(failed);
        return purged;
    }
}
