/*
 * Drains queued check results from the shared registry into one batch, capped by size, and sends
 * it as a single monitoring probe output tagged as an on-demand request. The registry picks the
 * queue again for each result, so one batch can mix interactive and non-interactive results.
 */
package com.quavonia.mid.mon;

import com.quavonia.mid.mon.model.CheckResult;
import com.quavonia.mid.mon.util.CachingJsonWriter;
import com.quavonia.mid.mon.util.MonitoringLogger;
import com.quavonia.mid.probe.MonitoringProbe;
import com.quavonia.mid.services.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class ReportOnDemandTask implements Runnable  {
    private static MonitoringLogger LOG = (MonitoringLogger) MonitoringLogger.getLogger(ReportOnDemandTask.class);

    @Override
    public void run() {
        Queue<CheckResult> queueForPolling = ResultQueueRegistry.getInstance().getQueueForPolling();
        List<CheckResult> checkResults = new ArrayList<>();
        int totalSize = 0;
        // The loop ends when the registry reports both queues empty. Each result is peeked, not
        // polled, so one that would push the running JSON length past the limit stays queued for
        // the next run. The first result is always taken. Example with the default 460800: results
        // of 300000 and 200000 characters give running totals of 300000 and then 500000, so only
        // the first is sent.
        while (queueForPolling != null) {
            CheckResult checkResult = queueForPolling.peek();
            String jsonCheckResult = checkResult.toJson();
            totalSize = totalSize + jsonCheckResult.length();
            if (totalSize > Config.get().getIntProperty("sn_agent.mid.api_answer_max_size",460800) && checkResults.size() > 0) {
                LOG.info("ECC record has reached limit, the rest will be sent next cycle");
                break;
            }
            checkResults.add(checkResult);
            queueForPolling.poll();
            queueForPolling = ResultQueueRegistry.getInstance().getQueueForPolling();
        }
        if (checkResults.size() > 0) {
            Map<String, String> params = new HashMap<>();
            params.put("source", "on_demand_request");
            params.put("name", "on_demand_request");
            params.put("topic", "MonitoringProbe");
            MonitoringProbe monProbe = new MonitoringProbe(params);
            monProbe.createOutputResult(CachingJsonWriter.getInstance().toJson(checkResults));
            monProbe.queue();
        }

    }
}
