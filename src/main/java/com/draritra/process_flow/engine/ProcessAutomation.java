/*
 * Runs a process plan: restores it, builds the engine for this environment, runs it with the
 * given inputs and persists the plan afterwards. Subclasses say where plans come from and go to.
 */
package com.draritra.process_flow.engine;

import com.draritra.process_flow.engine.logging.IPFLogger;
import com.draritra.process_flow.val.ValMap;
import com.google.inject.Injector;

public abstract class ProcessAutomation {
    private final IPFLogger fLogger;
    private final IPFScoper fScoper;

    protected ProcessAutomation(IPFLogger logger, IPFScoper scoper) {
        fLogger = logger;
        fScoper = scoper;
    }

    protected IPFLogger logger() {
        return fLogger;
    }

    protected void run(String message, ValMap inputs) {
        ProcessPlan plan = restorePlan();
        ProcessEngine engine = getEngine(plan);
        fScoper.enterScope(null);
        try {
            engine.run(message, inputs);
        } finally {
            fScoper.exitScope();
            persistPlan(plan);
        }
    }

    protected abstract void persistPlan(ProcessPlan plan);

    protected abstract ProcessPlan restorePlan();

    protected abstract ProcessEngine getEngine(ProcessPlan plan);

    protected abstract Injector injector();
}
