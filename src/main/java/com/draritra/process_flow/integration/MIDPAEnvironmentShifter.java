/*
 * Sends a process plan back to the instance when its execution environment changes, by PUTting the
 * serialised plan to the plan resource. If the new environment exists and is not GLIDE, a MID
 * picked by selectRandomMid is sent with the plan; otherwise the plan is sent without one. Any
 * error response becomes a ProcessAutomationException that names the plan ID.
 */
package com.draritra.process_flow.integration;

import com.glide.communications.HTTPResponse;
import com.draritra.process_flow.engine.ProcessPlan;
import com.draritra.process_flow.engine.environment.IPAEnvironmentShifter;
import com.draritra.process_flow.engine.environment.PAEnvironment;
import com.draritra.process_flow.exception.ProcessAutomationException;
import com.draritra.process_flow.logging.MidPFLogger;
import com.draritra.process_flow.model.Environment;

public class MIDPAEnvironmentShifter implements IPAEnvironmentShifter {

    private static final String MID_UPDATE_PLAN_ERROR_MESSAGE = "Failed to update plan context: %s from MID";
    MidPFLogger midLogger = new MidPFLogger();
    public void shiftEnvironment(PAEnvironment newEnv, ProcessPlan plan) {
        HTTPResponse response;
        // The null check comes first, so a null environment falls through to the plain PUT instead
        // of failing on getEnv.
        if(newEnv != null && !newEnv.getEnv().equals(Environment.GLIDE)){
            response = IntegrationHubMidChannelWrapper.putProcessPlanJSONNewMid(plan.id(), plan, newEnv.selectRandomMid());
        }
        else{
            response = IntegrationHubMidChannelWrapper.putProcessPlanJSON(plan.id(), plan);
        }
        if(response.haveError()){
            throw new ProcessAutomationException(String.format(MID_UPDATE_PLAN_ERROR_MESSAGE, plan.id()));
        }
    }

}
