/*
 * A process plan as JSON: its id, the operations to run in order, the values of the run (plan
 * inputs under their names, operation outputs under "<operation id>.<output name>"), the index of
 * the next operation (so a plan shifted to another environment resumes there), its stage and an
 * optional stage listener.
 */
package com.draritra.process_flow.engine;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.draritra.process_flow.engine.serialization.MapperFactory;
import com.draritra.process_flow.engine.stages.IProcessStageListener;
import com.draritra.process_flow.exception.ProcessAutomationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessPlan {
    @JsonProperty("id")
    private String fId;
    @JsonProperty("operations")
    private List<Operation> fOperations = new ArrayList<Operation>();
    @JsonProperty("values")
    private Map<String, Object> fValues = new LinkedHashMap<String, Object>();
    @JsonProperty("next")
    private int fNext;
    @JsonProperty("stage")
    private ProcessStage fStage;
    @JsonProperty("stageListener")
    private StageListener fStageListener;

    /** The instance-side listener of stage changes. */
    public static class StageListener implements IProcessStageListener {
        @JsonProperty("id")
        private String fListenerId;

        public String getListenerId() {
            return fListenerId;
        }
    }

    public static ProcessPlan fromJSON(InputStream in) throws IOException {
        ProcessPlan plan = MapperFactory.getMapper().readValue(in, ProcessPlan.class);
        if (plan.fValues == null)
            plan.fValues = new LinkedHashMap<String, Object>();
        if (plan.fOperations == null)
            plan.fOperations = new ArrayList<Operation>();
        return plan;
    }

    public void toJSON(OutputStream out) {
        try {
            MapperFactory.getWriter().writeValue(out, this);
        } catch (IOException e) {
            throw new ProcessAutomationException("Error serializing ProcessPlan " + fId + ": " + e.getMessage(), e);
        }
    }

    public String id() {
        return fId;
    }

    public List<Operation> operations() {
        return fOperations;
    }

    public Map<String, Object> values() {
        return fValues;
    }

    public int next() {
        return fNext;
    }

    void setNext(int next) {
        fNext = next;
    }

    public ProcessStage stage() {
        return fStage;
    }

    void setStage(ProcessStage stage) {
        fStage = stage;
    }

    public IProcessStageListener stageListener() {
        return fStageListener;
    }
}
