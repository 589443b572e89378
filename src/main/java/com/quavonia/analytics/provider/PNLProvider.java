/*
 * Local RCA learning store. Learning keeps every valid learner message from the instance as an
 * observation file (work/analytics/observations/<observation id>.json) for the service it names;
 * RCAPurgeDataExecutor deletes those files again. A query is answered from the observations of the
 * queried service.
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
import java.util.concurrent.atomic.AtomicLong;

public class PNLProvider {
    private static final PNLProvider INSTANCE = new PNLProvider();
    private static final AnalyticsLog fLog = AnalyticsLog.getLogger(PNLProvider.class);
    private static final AtomicLong lastStamp = new AtomicLong();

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
        String id = incoming.getServiceId() + "_"
                + lastStamp.updateAndGet(prev -> Math.max(prev + 1, System.currentTimeMillis()));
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

    /**
     * Sets each query's probability: the share of its service's observations that mention its
     * cause, or -1 (failed) when the service has no observation or they cannot be read.
     */
    public void query(Iterable<RCAQuery> queries) {
        for (RCAQuery query : queries) {
            File[] files = getObservationsDir().listFiles((dir, name) -> name.startsWith(query.getServiceId() + "_"));
            double probability = -1.0;
            try {
                if (files != null && files.length > 0 && query.getCause() != null) {
                    int hits = 0;
                    for (File f : files)
                        if (FileUtils.readFileToString(f, StandardCharsets.UTF_8).contains(query.getCause()))
                            hits++;
                    probability = (double) hits / files.length;
                }
            } catch (IOException e) {
                fLog.error("Failed to read the observations of " + query.getServiceId(), e);
            }
            query.setProbability(probability);
        }
    }
}
