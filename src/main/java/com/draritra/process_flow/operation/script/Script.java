/*
 * A script to evaluate with its input values and its output slots (name to initial value).
 */
package com.draritra.process_flow.operation.script;

import java.util.Map;

public class Script {
    private final String fScript;
    private final Map<String, Object> fInputs;
    private final Map<String, Object> fOutputs;

    public Script(String script, Map<String, Object> inputs, Map<String, Object> outputs) {
        fScript = script;
        fInputs = inputs;
        fOutputs = outputs;
    }

    public String getScript() {
        return fScript;
    }

    public Map<String, Object> getScriptInputs() {
        return fInputs;
    }

    public Map<String, Object> getScriptOutputs() {
        return fOutputs;
    }
}
