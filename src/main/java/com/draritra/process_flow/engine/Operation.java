/*
 * One step of a process plan, chosen in JSON by "type": its id, the environment it must run in,
 * its application scope, its inputs (a string "{{name}}" stands for the plan value of that name)
 * and the names of the outputs it produces.
 */
package com.draritra.process_flow.engine;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.draritra.process_flow.engine.environment.PAEnvironment;
import com.draritra.process_flow.exception.OpException;
import com.draritra.process_flow.model.Environment;
import com.draritra.process_flow.operation.powershell.PowershellOperation;
import com.draritra.process_flow.operation.script.ScriptOperation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({ @JsonSubTypes.Type(value = ScriptOperation.class, name = "script"),
        @JsonSubTypes.Type(value = SubflowOperation.class, name = "subflow"),
        @JsonSubTypes.Type(value = PowershellOperation.class, name = "powershell") })
public abstract class Operation {
    @JsonProperty("id")
    private String fId;
    @JsonProperty("env")
    private PAEnvironment fEnvironment;
    @JsonProperty("scope")
    private String fScope;
    @JsonProperty("inputs")
    private Map<String, Object> fInputs = new LinkedHashMap<String, Object>();
    @JsonProperty("outputs")
    private List<String> fOutputs = new ArrayList<String>();

    public String id() {
        return fId;
    }

    public PAEnvironment getEnvironment() {
        return fEnvironment == null ? new PAEnvironment(Environment.ANY, (String) null) : fEnvironment;
    }

    public String scope() {
        return fScope;
    }

    public Map<String, Object> inputs() {
        return fInputs == null ? new LinkedHashMap<String, Object>() : fInputs;
    }

    public List<String> outputs() {
        return fOutputs == null ? new ArrayList<String>() : fOutputs;
    }

    /** Runs the operation and returns its outputs by name. */
    public abstract Map<String, Object> execute(OpDatum datum, ProcessEngine engine) throws OpException;
}
