/*
 * Runs a MID script that creates a JDBCProbeErrorHandler, with this probe exposed as the global
 * probe. The script's return value or evaluation error becomes the probe's output, and any probe
 * named by agent_correlator is cancelled.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.quavonia.mid.message_executors.CancelProbeExecutor;
import com.quavonia.mid.script.MIDScript;
import com.quavonia.mid.script.MIDScriptType;

import java.util.Map;

public class JDBCProbeError extends AProbe {
    protected static final String SKIP_DISCOVERY_SENSOR = "skip_sensor";

    public JDBCProbeError(Map<String, String> parameters) {
        super(parameters);
        setParameter(SKIP_DISCOVERY_SENSOR, "true");
    }

    @Override
    public void probe() {

        String output = null;
        String script = "var ph = new JDBCProbeErrorHandler(); ph.process()";
        MIDScript ms = new MIDScript(MIDScriptType.PROBE, "JDBCProbeErrorHandler", script);
        ms.setGlobal("probe", this);
        Object o = ms.evaluate();
        // An evaluation error is recorded with setError and is also written as the output text. A
        // null return value becomes an empty string.
        if(ms.isEvaluateError()){
            setError(ms.getLogMessage());
            output = "Evaluation error: " + ms.getLogMessage();
        } else {
            output = o != null ? o.toString() : "";
        }
        
        // Cancel the probe that matches this agent_correlator
        String agentCorrelator = getParameter("agent_correlator");
		// Cancellation happens after the script has run, and only when agent_correlator is
		// non-blank.
		if (StringUtil.notNil(agentCorrelator))
			CancelProbeExecutor.cancelProbe(agentCorrelator);
        
        createOutputResult(output);
    }
}
