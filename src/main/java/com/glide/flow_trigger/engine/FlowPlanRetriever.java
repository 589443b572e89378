/*
 * Fetches a process plan over the MID channel for the first record id held by the trigger-plan
 * proxy; this persistor only reads plans and never writes them. A 200 response body is parsed into
 * a ProcessPlan. An error flag on the response or an IOException becomes a
 * ProcessAutomationException carrying the record id. Any other status without an error flag yields
 * null.
 */
package com.glide.flow_trigger.engine;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.glide.communications.HTTPResponse;
import com.draritra.process_flow.engine.ProcessPlan;
import com.draritra.process_flow.engine.serialization.GRProxy;
import com.draritra.process_flow.engine.serialization.IPlanPersistor;
import com.draritra.process_flow.exception.ProcessAutomationException;
import com.draritra.process_flow.integration.IntegrationHubMidChannelWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

public class FlowPlanRetriever implements IPlanPersistor {
	private static final String MID_GET_PLAN_ERROR_MESSAGE = "Failed to get plan from instance for context: %s";
	/**
	 * Filled from the JSON property triggerPlan, both through this annotation and through the
	 * JsonCreator constructor.
	 */
	@JsonProperty("triggerPlan")
	GRProxy fTriggerPlan;

	@JsonCreator
	public FlowPlanRetriever(@JsonProperty("triggerPlan") GRProxy triggerPlan) {
		fTriggerPlan = triggerPlan;
	}

	@Override
	public void store(ProcessPlan plan) {
		// Plans are never persisted here, so calling store has no effect.
		return;
	}

	private List<String> planRecordId() {
		return fTriggerPlan.ids();
	}

	@Override
	public ProcessPlan retrieve() {
		// Only the first id is used, so an empty id list fails here before any request is made.
		String planRecordId = planRecordId().get(0);
		try {
			HTTPResponse planJSONResponse = IntegrationHubMidChannelWrapper.getSubflowProcessPlanJSON(planRecordId);
            if (HttpURLConnection.HTTP_OK == planJSONResponse.getStatusCode()) {
                return ProcessPlan.fromJSON(planJSONResponse.getBodyAsStream());
            }
            if (planJSONResponse.haveError())
            	throw new ProcessAutomationException(String.format(MID_GET_PLAN_ERROR_MESSAGE, planRecordId));
        } catch (IOException e) { 
        	throw new ProcessAutomationException(String.format(MID_GET_PLAN_ERROR_MESSAGE, planRecordId));
		}
		// Reached only when the status is not 200 and the response reports no error, so callers
		// must handle null.
		return null;
	}

}
