/*
 * Runs another plan, fetched through its persistor (named by class in JSON, e.g. the flow trigger
 * plan retriever), inline with this operation's inputs; its values become this operation's
 * outputs.
 */
package com.draritra.process_flow.engine;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.draritra.process_flow.engine.serialization.IPlanPersistor;
import com.draritra.process_flow.exception.OpException;

import java.util.LinkedHashMap;
import java.util.Map;

public class SubflowOperation extends Operation {
    @JsonProperty("plan")
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
    private IPlanPersistor fPlan;

    @Override
    public Map<String, Object> execute(OpDatum datum, ProcessEngine engine) throws OpException {
        if (fPlan == null)
            throw new OpException("Subflow operation " + id() + " names no plan");
        ProcessPlan plan = fPlan.retrieve();
        if (plan == null)
            throw new OpException("Subflow plan of operation " + id() + " could not be retrieved");
        ProcessEngine child = engine.childEngine(plan);
        child.run(id(), datum.inputs());
        child.usageMetricsTracker().moveMetricsTo(engine.usageMetricsTracker());
        return new LinkedHashMap<String, Object>(plan.values());
    }
}
