/*
 * Runs the "command" input through PowerShell on the MID with the other inputs as variables and an
 * optional "timeout" (ms, default 5 minutes); the output is the operation output "output". Each
 * run is recorded as a POWERSHELL request in the engine's usage metrics. Which MIDs may run it is
 * grouped by the MID selection hash.
 */
package com.draritra.process_flow.operation.powershell;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.glide.outbound_tracking.OutboundUsageAnalyticsConstants.RequestType;
import com.draritra.process_flow.engine.OpDatum;
import com.draritra.process_flow.engine.Operation;
import com.draritra.process_flow.engine.ProcessEngine;
import com.draritra.process_flow.exception.OpException;
import com.draritra.process_flow.operation.IntegrationOperation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PowershellOperation extends Operation implements IntegrationOperation {
    private static final long DEFAULT_TIMEOUT_MS = 300000L;

    @JsonProperty("midSelectionHash")
    private String fMidSelectionHash;

    public String getMidSelectionHash() {
        return fMidSelectionHash == null ? id() : fMidSelectionHash;
    }

    @Override
    public Map<String, Object> execute(OpDatum datum, ProcessEngine engine) throws OpException {
        Object command = datum.inputs().get("command");
        if (command == null)
            throw new OpException("PowerShell operation " + id() + " has no command");
        Map<String, String> variables = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> e : datum.inputs().entrySet())
            if (!"command".equals(e.getKey()) && !"timeout".equals(e.getKey()) && e.getValue() != null)
                variables.put(e.getKey(), String.valueOf(e.getValue()));
        long timeout = DEFAULT_TIMEOUT_MS;
        Object t = datum.inputs().get("timeout");
        if (t != null && String.valueOf(t).trim().matches("\\d+"))
            timeout = Long.parseLong(String.valueOf(t).trim());
        engine.usageMetricsTracker().collect(datum, RequestType.POWERSHELL.name());
        String output = engine.injector().getInstance(IPowershellExecutionWrapper.class)
                .execute(String.valueOf(command), variables, timeout);
        return Collections.<String, Object>singletonMap("output", output);
    }
}
