/*
 * Guice bindings common to every environment: the environment checker, the plan saver and the
 * usage metrics tracker, whose implementations the environment's module names.
 */
package com.draritra.process_flow.engine.environment;

import com.draritra.process_flow.engine.steps.ISavePlan;
import com.draritra.process_flow.outbound_tracking.IUsageMetricsTracker;
import com.google.inject.AbstractModule;

public abstract class PAModule extends AbstractModule {
    public abstract Class<? extends IPAEnvironmentChecker> environmentCheckerImpl();

    public abstract Class<? extends ISavePlan> savePlanImpl();

    public abstract Class<? extends IUsageMetricsTracker> usageMetricsTrackerImpl();

    @Override
    protected void configure() {
        bind(IPAEnvironmentChecker.class).to(environmentCheckerImpl());
        bind(ISavePlan.class).to(savePlanImpl());
        bind(IUsageMetricsTracker.class).to(usageMetricsTrackerImpl());
    }
}
