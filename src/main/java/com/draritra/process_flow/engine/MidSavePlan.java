/*
 * Saves a plan run on the MID by sending it back to the instance's plan resource.
 */
package com.draritra.process_flow.engine;

import com.glide.communications.HTTPResponse;
import com.draritra.process_flow.engine.steps.ISavePlan;
import com.draritra.process_flow.exception.ProcessAutomationException;
import com.draritra.process_flow.integration.IntegrationHubMidChannelWrapper;

public class MidSavePlan implements ISavePlan {
    public void save(ProcessPlan plan) {
        HTTPResponse response = IntegrationHubMidChannelWrapper.putProcessPlanJSON(plan.id(), plan);
        if (response.haveError())
            throw new ProcessAutomationException("Failed to save plan context: " + plan.id() + " from MID");
    }
}
