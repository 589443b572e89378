package com.quavonia.mid.probe.sa.analytics;

import com.glide.util.Log;
import com.quavonia.analytics.dal.AnalyticsServerContext;
import com.quavonia.analytics.util.AnalyticsProbePermitManager;
import com.quavonia.mid.Instance;
import com.quavonia.mid.probe.AProbe;
import com.quavonia.mid.services.Instances;
import com.draritra.sa.analytics.common.model.AnalyticProbeType;

import java.util.Map;

/**
 * Root class for all analytics probe.
 * It handles semaphore and calls processing for analytics probe types.
 */
public abstract class AnalyticsProbe extends AProbe {
    public AnalyticsProbe(Map<String, String> parameters) {
        super(parameters);
    }

    /**
     * 1. Acquire the semaphore to limit how many Analytics Probe routines run concurrently;
     * 2. Set the analytics server context from the primary instance;
     * 3. Process the payload specific to the probe type;
     */
    @Override
    public void probe() {
        // Exceptions from processing are logged and not rethrown. releaseSemaphore() runs in
        // finally, after a normal return or an exception.
        try {
            if(acquireSemaphore()){
                // AnalyticsServerContext is a single shared instance. Every probe overwrites its
                // URL and credentials with the primary instance's values before processing starts.
                setAnalyticServerContext();
                processAnalytics();
            }
        } catch (Exception ex) {
            Log.error("Exception in processing a probe", ex);
        } finally {
            releaseSemaphore();
        }
    }

    /**
     * Get the primary instance and set the AnalyticsServerContext with url, user name and user password
     */
    private void setAnalyticServerContext(){
        Instance instance =  Instances.get().getPrimaryInstance();
        AnalyticsServerContext context = AnalyticsServerContext.getInstance();
        context.setURL(instance.getURL());
        context.setUserName(instance.getUserName());
        context.setUserPassword(instance.getUserPassword());
    }
    /**
     * Runs only while a permit for getAnalyticsProbeType() is held. Results are reported through
     * setAttribute and setError.
     */
    public abstract void processAnalytics();

    /**
     * Selects the permit pool used by both acquire and release, so it must return the same value
     * on both calls.
     */
    abstract AnalyticProbeType getAnalyticsProbeType();

    /*
     Multiple instances for the same type probe may be running at the same time
     to clear the backlog of probes accumulated. It should not have more than the limit of probes
     of each type running at the same time.
     Before processing analytics payload, probe should call this to make sure it is allowed to proceed:

     state: acquired/failed
     if state is acquired:
        when completed the analytics processing and the final probe result has been set,
        the probe has to call releaseSemaphore() to signal another probe it can proceed.
     if state is failed:
        - the analytics processing is not run.
     */
    private boolean acquireSemaphore() {
        return AnalyticsProbePermitManager.get().acquireLock(this.getAnalyticsProbeType());
    }

    private void releaseSemaphore() {
        AnalyticsProbePermitManager.get().releaseLock(getAnalyticsProbeType());
    }

}
