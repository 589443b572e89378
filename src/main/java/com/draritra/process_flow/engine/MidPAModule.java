/*
 * Guice module that wires the process-automation engine for running on a MID Server. configure
 * first applies the shared PAModule bindings and then binds script evaluation, PowerShell
 * execution, integration info, environment shifting, attachments and record access to their MID
 * implementations. The Impl methods supply the classes used for environment checking, plan saving
 * and outbound usage tracking. Record factories come from the primary instance, looked up each
 * time one is provided.
 */
package com.draritra.process_flow.engine;

import com.glide.communications.IGlideRecordFactory;
import com.google.inject.Provider;
import com.quavonia.mid.outbound_tracking.MIDOutboundUsageMetricsTracker;
import com.quavonia.mid.services.Instances;
import com.draritra.process_flow.engine.environment.IPAEnvironmentChecker;
import com.draritra.process_flow.engine.environment.IPAEnvironmentShifter;
import com.draritra.process_flow.engine.environment.PAModule;
import com.draritra.process_flow.engine.serialization.ConverterFactory;
import com.draritra.process_flow.engine.serialization.NativeArrayConverter;
import com.draritra.process_flow.engine.steps.ISavePlan;
import com.draritra.process_flow.integration.IIntegrationInfoResolver;
import com.draritra.process_flow.integration.MIDIntegrationInfoResolver;
import com.draritra.process_flow.integration.MIDPAEnvironmentShifter;
import com.draritra.process_flow.integration.MidAttachmentWrapper;
import com.draritra.process_flow.operation.ISysAttachmentWrapper;
import com.draritra.process_flow.operation.powershell.IPowershellExecutionWrapper;
import com.draritra.process_flow.operation.powershell.MidPowershellExecutionWrapper;
import com.draritra.process_flow.operation.script.IPFScriptEvaluator;
import com.draritra.process_flow.outbound_tracking.IUsageMetricsTracker;
import com.draritra.process_flow.script.MidPFScriptEvaluator;

import org.mozilla.javascript.NativeArray;

public class MidPAModule
extends PAModule {
    public Class<? extends IPAEnvironmentChecker> environmentCheckerImpl() {
        return MIDPAEnvironmentChecker.class;
    }

    public Class<? extends ISavePlan> savePlanImpl() {
        return MidSavePlan.class;
    }

    @Override
    public void configure() {
        // Runs first so the MID bindings below are added alongside the base ones.
        super.configure();
        this.bind(IGlideRecordFactory.class).toProvider(IGlideRecordFactoryGuiceProvider.class);
        this.bind(IPFScriptEvaluator.class).to(MidPFScriptEvaluator.class);
        this.bind(IPowershellExecutionWrapper.class).to(MidPowershellExecutionWrapper.class);
        this.bind(IIntegrationInfoResolver.class).to(MIDIntegrationInfoResolver.class);
        this.bind(IPAEnvironmentShifter.class).to(MIDPAEnvironmentShifter.class);
        this.bind(ISysAttachmentWrapper.class).to(MidAttachmentWrapper.class);
        // Called statically rather than through the binder, so it takes effect every time a module
        // is configured, independent of any one injector.
        ConverterFactory.registerInboundConverter(NativeArray.class, NativeArrayConverter.class);
    }

    public Class<? extends IUsageMetricsTracker> usageMetricsTrackerImpl() {
        return MIDOutboundUsageMetricsTracker.class;
    }

    /**
     * With no scope on its binding, Guice calls get for every injection of IGlideRecordFactory.
     */
    static class IGlideRecordFactoryGuiceProvider
    implements Provider<IGlideRecordFactory> {
        IGlideRecordFactoryGuiceProvider() {
        }

        @Override
        public IGlideRecordFactory get() {
            // Resolves through Instances on each call, so a change of primary instance is seen by
            // later injections.
            return Instances.get().getPrimaryInstance().getFactory();
        }
    }

}
