/*
 * Runs a process plan received on a MID Server as a JSON stream. The plan is restored from that
 * stream rather than persisted, messageFlow feeds a message and its inputs into the inherited run,
 * and each engine built gets a MID environment naming the current MID. The engine's usage metrics
 * tracker is kept so callers can read it after a run.
 */
package com.draritra.process_flow.engine;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.draritra.process_flow.engine.environment.PAEnvironment;
import com.draritra.process_flow.exception.ProcessAutomationException;
import com.draritra.process_flow.logging.MidPFLogger;
import com.draritra.process_flow.model.Environment;
import com.draritra.process_flow.outbound_tracking.IUsageMetricsTracker;
import com.draritra.process_flow.val.ValMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class MidProcessAutomation
extends ProcessAutomation {
    /**
     * Built once when the class loads and returned by injector(); getEngine builds its own
     * injector per engine.
     */
    private static final Injector fInjector = Guice.createInjector((Module)new MidPAModule());
    private InputStream fPlan;
    private String fCurrMid;
    private IUsageMetricsTracker fUsageMetricsTracker;
    private static final String RESTORE_PLAN_EXCEPTION = "Error serializing ProcessPlan object on MID Server";

    public MidProcessAutomation(InputStream plan, MidPFLogger midLogger, String currMid) {
        super(midLogger, new NoOpPFScoper());
        this.fPlan = plan;
        this.fCurrMid = currMid;
    }

    public void messageFlow(String message, Map<String, Object> inputs) {
        this.run(message, ValMap.of(inputs));
    }

    /**
     * Nothing is saved; the plan lives only in the stream given at construction.
     */
    protected void persistPlan(ProcessPlan plan) {
    }

    protected ProcessPlan restorePlan() {
        try {
            return ProcessPlan.fromJSON(this.fPlan);
        }
        catch (IOException e) {
            // Any read or parse error becomes a ProcessAutomationException carrying only the fixed
            // message.
            throw new ProcessAutomationException(RESTORE_PLAN_EXCEPTION);
        }
    }

    public InputStream response() {
        return this.fPlan;
    }

    protected ProcessEngine getEngine(ProcessPlan plan) {
        Injector injector = Guice.createInjector((Module)new MidPAModule());
        ProcessEngine engine = new ProcessEngine(plan, true, this.logger(), injector, new PAEnvironment(Environment.MID, this.fCurrMid));
        // Stays null until an engine has been built, so getUsageMetricsTracker returns null before
        // that.
        this.fUsageMetricsTracker = engine.usageMetricsTracker();
        return engine;
    }

    protected Injector injector() {
        return fInjector;
    }

    public IUsageMetricsTracker getUsageMetricsTracker() {
        return this.fUsageMetricsTracker;
    }

}
