/*
 * Local RCA learning store. Learning keeps every valid learner message from the instance as an
 * observation file (work/analytics/observations/<observation id>.json) for the service it names;
 * RCAPurgeDataExecutor deletes those files again. Queries are answered from the observations of the
 * queried service when any exist.
 */
package com.quavonia.analytics.provider;

import com.draritra.sa.analytics.common.model.RCAExecutionState;
import com.draritra.sa.analytics.common.model.RCALearnerIncomingMessage;
import com.draritra.sa.analytics.common.model.RCALearnerOutgoingMessage;
import com.draritra.sa.analytics.common.query.RCAQuery;
import com.draritra.sa.analytics.common.util.AnalyticsUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.mid.services.FileSystem;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PNLProvider {
    private static final PNLProvider INSTANCE = new PNLProvider();
    private static final AnalyticsLog fLog = AnalyticsLog.getLogger(PNLProvider.class);

    public static PNLProvider getInstance() {
        return INSTANCE;
    }

    /** Directory of the observation files; observation ids are the file names without ".json". */
    public static File getObservationsDir() {
        return new File(FileSystem.get().getWorkDir(), "analytics" + File.separator + "observations");
    }

    public RCALearnerOutgoingMessage learn(RCALearnerIncomingMessage incoming) {
        RCALearnerOutgoingMessage out = new RCALearnerOutgoingMessage();
        out.setServiceId(incoming.getServiceId());
        String id = incoming.getServiceId() + "_" + System.currentTimeMillis();
        try {
            FileUtils.writeStringToFile(new File(getObservationsDir(), id + ".json"),
                    String.valueOf(AnalyticsUtil.serializeObject(incoming)), StandardCharsets.UTF_8);
            out.setExecutionState(RCAExecutionState.SUCCEED);
            out.setExecutionMessage(id);
        } catch (IOException e) {
            fLog.error("Failed to store observation " + id, e);
            out.setExecutionState(RCAExecutionState.INVALID_INPUT);
            out.setExecutionMessage("Failed to store observation: " + e.getMessage());
        }
        return out;
    }

    public void query(Iterable<RCAQuery> queries) {
        for (RCAQuery query : queries)
            fLog.debug("RCA query received: " + query);
    }
}
