/*
 * Runs a script ("script" in JSON) with the operation's inputs bound as "inputs" and an "outputs"
 * object; the declared outputs are read from the returned object (all of its fields when none are
 * declared). A script error fails the operation.
 */
package com.draritra.process_flow.operation.script;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.draritra.process_flow.engine.OpDatum;
import com.draritra.process_flow.engine.Operation;
import com.draritra.process_flow.engine.ProcessEngine;
import com.draritra.process_flow.engine.serialization.ConverterFactory;
import com.draritra.process_flow.exception.OpException;
import com.glide.script.RhinoHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptOperation extends Operation {
    @JsonProperty("script")
    private String fScript;

    @Override
    public Map<String, Object> execute(OpDatum datum, ProcessEngine engine) throws OpException {
        Map<String, Object> slots = new LinkedHashMap<String, Object>();
        for (String name : outputs())
            slots.put(name, null);
        IPFScriptEvaluator evaluator = engine.injector().getInstance(IPFScriptEvaluator.class);
        Object result = evaluator.runScript(new Script(fScript, datum.inputs(), slots), datum);
        if (result instanceof Throwable)
            throw new OpException("Script of operation " + id() + " failed: " + ((Throwable) result).getMessage());
        Object value = RhinoHelper.getNativeFromRhino(ConverterFactory.convertInbound(result));
        Map<String, Object> outputs = new LinkedHashMap<String, Object>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            for (Map.Entry<?, ?> e : map.entrySet())
                if (slots.isEmpty() || slots.containsKey(String.valueOf(e.getKey())))
                    outputs.put(String.valueOf(e.getKey()), ConverterFactory.convertInbound(e.getValue()));
        } else {
            outputs.put(outputs().isEmpty() ? "result" : outputs().get(0), value);
        }
        return outputs;
    }
}
