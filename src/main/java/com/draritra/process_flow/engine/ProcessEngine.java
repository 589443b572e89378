/*
 * Runs a process plan from its next operation on: each operation is first checked against the
 * current environment; when it must run elsewhere the plan is handed over (environment shifter)
 * and the run stops here. Otherwise its inputs are resolved from the plan values, it runs, and its
 * outputs are stored back as "<operation id>.<output name>". Stage changes go to the plan's stage
 * listener; log lines go to the run logger and the log listener of the thread. With saving on, the
 * plan is saved (ISavePlan) when the run ends, failed or not.
 */
package com.draritra.process_flow.engine;

import com.draritra.process_flow.engine.environment.IPAEnvironmentChecker;
import com.draritra.process_flow.engine.environment.IPAEnvironmentShifter;
import com.draritra.process_flow.engine.environment.PAEnvironment;
import com.draritra.process_flow.engine.logging.IPFLogger;
import com.draritra.process_flow.engine.steps.ISavePlan;
import com.draritra.process_flow.exception.OpException;
import com.draritra.process_flow.exception.ProcessAutomationException;
import com.draritra.process_flow.integration.IntegrationHubMidChannelWrapper;
import com.draritra.process_flow.logging.MidPFLogListener;
import com.draritra.process_flow.outbound_tracking.IUsageMetricsTracker;
import com.google.inject.Injector;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessEngine {
    private final ProcessPlan fPlan;
    private final boolean fSavePlan;
    private final IPFLogger fLogger;
    private final Injector fInjector;
    private final PAEnvironment fEnvironment;
    private final IUsageMetricsTracker fUsageMetricsTracker;

    public ProcessEngine(ProcessPlan plan, boolean savePlan, IPFLogger logger, Injector injector, PAEnvironment environment) {
        fPlan = plan;
        fSavePlan = savePlan;
        fLogger = logger;
        fInjector = injector;
        fEnvironment = environment;
        fUsageMetricsTracker = injector.getInstance(IUsageMetricsTracker.class);
        fUsageMetricsTracker.setTrackingInfo(plan.id());
    }

    public IUsageMetricsTracker usageMetricsTracker() {
        return fUsageMetricsTracker;
    }

    public Injector injector() {
        return fInjector;
    }

    public IPFLogger logger() {
        return fLogger;
    }

    /** An engine for another plan in this environment, sharing logger and injector; its tracker is its own. */
    ProcessEngine childEngine(ProcessPlan plan) {
        return new ProcessEngine(plan, false, fLogger, fInjector, fEnvironment);
    }

    /** Runs the plan with the given inputs added to its values. */
    public void run(String message, Map<String, Object> inputs) {
        if (inputs != null)
            fPlan.values().putAll(inputs);
        info("Running plan " + fPlan.id() + " (" + message + ") in " + fEnvironment);
        IPAEnvironmentChecker checker = fInjector.getInstance(IPAEnvironmentChecker.class);
        List<Operation> ops = fPlan.operations();
        try {
            changeStage("running", null);
            for (int i = fPlan.next(); i < ops.size(); i++) {
                Operation op = ops.get(i);
                PAEnvironment target = checker.verifyNoEnvironmentConflict(op, fEnvironment);
                if (target != null) {
                    info("Operation " + op.id() + " must run in " + target + "; handing the plan over");
                    changeStage("shifted", String.valueOf(target));
                    fInjector.getInstance(IPAEnvironmentShifter.class).shiftEnvironment(target, fPlan);
                    return;
                }
                runOperation(op);
                fPlan.setNext(i + 1);
            }
            changeStage("complete", null);
            info("Plan " + fPlan.id() + " complete");
            save();
        } catch (OpException e) {
            fail(e.getMessage());
            throw new ProcessAutomationException(e.getMessage(), e);
        } catch (RuntimeException e) {
            fail(e.getMessage());
            throw e;
        }
    }

    private void runOperation(Operation op) throws OpException {
        MidPFLogListener.operation(op.id());
        try {
            Map<String, Object> resolved = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> in : op.inputs().entrySet())
                resolved.put(in.getKey(), resolve(in.getValue()));
            info("Running operation " + op.id());
            Map<String, Object> outputs = op.execute(new OpDatum(op.id(), op.scope(), resolved), this);
            if (outputs != null)
                for (Map.Entry<String, Object> out : outputs.entrySet())
                    fPlan.values().put(op.id() + "." + out.getKey(), out.getValue());
        } finally {
            MidPFLogListener.operation(null);
        }
    }

    /** "{{name}}" gives the plan value of that name; anything else is used as given. */
    private Object resolve(Object value) {
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.startsWith("{{") && s.endsWith("}}"))
                return fPlan.values().get(s.substring(2, s.length() - 2).trim());
        }
        return value;
    }

    private void fail(String message) {
        error("Plan " + fPlan.id() + " failed: " + message);
        changeStage("error", message);
        try {
            save();
        } catch (RuntimeException e) {
            error(e.getMessage());
        }
    }

    private void save() {
        if (fSavePlan)
            fInjector.getInstance(ISavePlan.class).save(fPlan);
    }

    private void changeStage(String state, String message) {
        ProcessStage stage = new ProcessStage(state, message);
        fPlan.setStage(stage);
        if (fPlan.stageListener() != null)
            IntegrationHubMidChannelWrapper.postStageChange(fPlan.stageListener(), stage);
    }

    void info(String message) {
        fLogger.info(message);
        MidPFLogListener.log("info", message);
    }

    void error(String message) {
        fLogger.error(message);
        MidPFLogListener.log("error", message);
    }
}
