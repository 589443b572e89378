/*
 * Runs an Integration Hub process plan on the MID for the flow context named in "source" and
 * reports back to the instance. The plan is fetched over the MID channel and executed by
 * MidProcessAutomation. MidPFLogger gathers messages from the run and from failures; in the
 * finally block those messages, and then any usage metrics, are posted whether or not the plan
 * ran.
 */
package com.quavonia.mid.probe;

import com.glide.communications.HTTPResponse;
import com.draritra.process_flow.engine.MidProcessAutomation;
import com.draritra.process_flow.integration.IntegrationHubMidChannelWrapper;
import com.draritra.process_flow.logging.IPFLogListener;
import com.draritra.process_flow.logging.MidPFLogListener;
import com.draritra.process_flow.logging.MidPFLogger;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class IPaaSActionProbe extends AProbe {

    private static final String SOURCE = "source";
    private static final String NAME = "name";

    private static final String MID_GET_PLAN_ERROR_MESSAGE = "Failed to get plan from instance for context: %s";
    private static final String MID_UPDATE_LOG_ERROR_MESSAGE = "Failed to update logs from mid for context: %s";
    private static final String MID_UPDATE_METRICS_ERROR_MESSAGE = "Failed to metrics from mid for context: %s";
    private static final String MID_IPAAS_ERROR_MESSAGE = "Error context: %s: %s: %s";
    private static final String FLOW_CANCELLED = "Flow cancelled";

    public IPaaSActionProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void probe() {
        String contextId = fParameters.get(SOURCE);
        String midName = fParameters.get(NAME);

        MidPFLogger midLogger = new MidPFLogger();
        MidProcessAutomation mpa = null;
        String logMessages = null;

        // Java closes the listener before the catch and finally blocks run, so logs are posted
        // after it is closed.
        try (IPFLogListener logListener = new MidPFLogListener();) {
            midLogger.setListenerRef(logListener);

            HTTPResponse planJSONResponse = IntegrationHubMidChannelWrapper.getProcessPlanJSON(contextId);
            // 200 runs the plan, and 204 means the flow was cancelled and is written as output.
            // Other codes set an error only when the response reports one.
            if (200 == planJSONResponse.getStatusCode()) {
                mpa = new MidProcessAutomation(planJSONResponse.getBodyAsStream(), midLogger, midName);
                mpa.messageFlow(contextId, null);
            } else if (204 == planJSONResponse.getStatusCode()) {
                midLogger.info(FLOW_CANCELLED);
                createOutputResult(FLOW_CANCELLED);
            } else {
                if (planJSONResponse.haveError()) {
                    setErrorMessage(String.format(MID_GET_PLAN_ERROR_MESSAGE, contextId));
                }
            }
        } catch (Exception e) {
            setErrorMessage(e.getMessage());
            midLogger.error(String.format(MID_IPAAS_ERROR_MESSAGE, contextId, e.getMessage(), ExceptionUtils.getStackTrace(e)));
        } finally {
            // Messages are read here, so an error logged after the log post fails is not part of
            // the posted logs.
            logMessages = midLogger.getMessages();
            HTTPResponse response = IntegrationHubMidChannelWrapper.postProcessPlanLogs(contextId, logMessages);
            if (response.haveError()) {
                midLogger.error(String.format(MID_UPDATE_LOG_ERROR_MESSAGE, contextId));
            }

            // mpa stays null unless the plan fetch returned 200 and MidProcessAutomation was
            // built, in which case no metrics are posted.
            postMetrics(mpa, contextId, midLogger);
        }

    }

    /**
     * Posts only when a usage tracker exists and its metrics are non-empty; a failed post is only
     * logged.
     */
    private void postMetrics(MidProcessAutomation mpa, String contextId, MidPFLogger midLogger) {
        if (mpa != null && mpa.getUsageMetricsTracker() != null) {
            String metrics = mpa.getUsageMetricsTracker().getMetrics();
            if (StringUtils.isNotEmpty(metrics)) {
                HTTPResponse responseMetrics = IntegrationHubMidChannelWrapper.postOutboundMetrics(contextId, metrics);
                if (responseMetrics.haveError()) {
                    midLogger.error(String.format(MID_UPDATE_METRICS_ERROR_MESSAGE, contextId));
                }
            }
        }
    }
}
