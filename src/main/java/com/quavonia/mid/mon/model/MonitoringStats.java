/*
 * Builds a server health snapshot and writes it as indented JSON. Batcher rates and result-queue
 * sizes are captured in the constructor, while the other getters read live registries and rate
 * counters while serialization runs, so the fields can come from slightly different moments.
 * toJson uses its own ObjectMapper with custom serializers for policies and checks, and the
 * annotation fixes the property order.
 */
package com.quavonia.mid.mon.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.glide.util.SystemUtil;
import com.quavonia.metric.PipelineManager;
import com.quavonia.metric.processor.Batcher;
import com.quavonia.mid.mon.MonitoringEndpoint;
import com.quavonia.mid.mon.ResultQueueRegistry;
import com.quavonia.mid.mon.util.MonStatsCheckSerializer;
import com.quavonia.mid.mon.util.MonStatsPolicySerializer;
import com.draritra.sa.analytics.common.util.TimeUtil;

import java.util.Collection;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "uptime",
        "memory",
        "connectedAgentsNum",
        "interactiveResultQueueSize",
        "nonInteractiveResultQueueSize",
        "policiesNum",
        "allChecksNum",
        "eventsRate",
        "metricRate",
        "metricBatcherRate",
        "anomalyBatcherRate",
        "changeBatcherRate",
        "connectedAgents",
        "policies",
        "allChecks",
        "clientConfiguration"
})
public class MonitoringStats {

    // These stay null when there is no pipeline manager or batcher.
    private String metricBatcherRate = null;
    private String anomalyBatcherRate = null;
    private String changeBatcherRate = null;
    private String interactiveResultQueueSize = null; 
    private String nonInteractiveResultQueueSize = null;

    public MonitoringStats() {
        PipelineManager pipelineManager = PipelineManager.getSelf();
        // PipelineManager.getSelf may return null, and then the batcher rates are skipped.
        if (pipelineManager != null && pipelineManager.getBatcher() != null) {
            Batcher batcher = pipelineManager.getBatcher();
            metricBatcherRate = batcher.getMetricRate().sync().toString();
            anomalyBatcherRate = batcher.getAnomalyRate().sync().toString();
            changeBatcherRate = batcher.getChangeRate().sync().toString();
        }
        // Stored as strings, captured once when the object is built.
        interactiveResultQueueSize = String.valueOf(ResultQueueRegistry.getInstance().getInteractiveQueueSize());
        nonInteractiveResultQueueSize = String.valueOf(ResultQueueRegistry.getInstance().getNonInteractiveQueueSize());
    }

    public String getUptime() {
        return TimeUtil.formatUptime();
    }

    public String getMemory() {
        // %,.0f rounds to whole megabytes with locale grouping; for example, 1234.6 becomes
        // "1,235MB".
        return String.format("used %,.0fMB, total %,.0fMB", SystemUtil.usedMemoryMB(), SystemUtil.totalMemoryMB()); 
    }

    // Live view of the registry, read while the snapshot is being serialized.
    public Collection<ClientState> getConnectedAgents() {
        return ClientRegistry.getInstance().getAllClients();
    }

    public int getConnectedAgentsNum() {
        return ClientRegistry.getInstance().getAllClients().size();
    }

    public Collection<Policy> getPolicies() {
        return PolicyRegistry.getInstance().getPolicies();
    }

    public int getPoliciesNum() {
        return PolicyRegistry.getInstance().getPolicies().size();
    }

    public Collection<Check> getAllChecks() {
        return CheckRegistry.getInstance().getChecksMap().values();
    }

    public int getAllChecksNum() {
        return CheckRegistry.getInstance().getChecksMap().size();
    }

    public String getEventsRate() {
        return MonitoringEndpoint.getEventRate().sync().toString();
    }

    public String getMetricRate() {
        return MonitoringEndpoint.getMetricsRate().sync().toString();
    }

    public String getMetricBatcherRate() {
        return metricBatcherRate;
    }

    public String getAnomalyBatcherRate() {
        return anomalyBatcherRate;
    }

    public String getChangeBatcherRate() {
        return changeBatcherRate;
    }

    // Exposes the check registry's map from client to ClientConfiguration, checksums included.
    public Map<String, ClientConfiguration> getClientConfiguration() {
        return CheckRegistry.getInstance().getClientToChecks();
    }

    public String getInteractiveResultQueueSize() {
        return interactiveResultQueueSize;
    }

    public String getNonInteractiveResultQueueSize() {
        return nonInteractiveResultQueueSize;
    }

    // Prints the snapshot's JSON to standard output.
    public static void main(String[] args) {
        MonitoringStats stats = new MonitoringStats();

        System.out.println("json = " + stats.toJson());
    }

    public String toJson() {
        // The mapper is built for each call, so the serializers registered here apply only to this
        // output.
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        SimpleModule serializerModule = new SimpleModule();
        serializerModule.addSerializer(new MonStatsPolicySerializer());
        serializerModule.addSerializer(new MonStatsCheckSerializer());
        mapper.registerModule(serializerModule);

        try {
            return mapper.writeValueAsString(this);
        } catch (Exception e) {
            return e.toString();
        }

    }
}
