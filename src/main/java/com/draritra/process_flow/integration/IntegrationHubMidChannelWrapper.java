/*
 * Sends the MID's requests to the instance's hub REST resources under "now": integration lookups
 * by alias or by posted connection data, plan reads and writes, and posts of logs, metrics and
 * stage changes. Every call builds its client through getRESTClient, so every request carries the
 * integration pool parameter. Reads return either the raw HTTPResponse or only its body text. Plan
 * writes serialise the ProcessPlan into a disk-backed buffer and send it as a chunked PUT instead
 * of building one string. The class keeps no state, so its calls can come in any order.
 */
package com.draritra.process_flow.integration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.glide.communications.DiskBackedBufferedOutputStream;
import com.glide.communications.HTTPResponse;
import com.glide.util.InstanceRESTClient;
import com.glide.util.StringUtil;
import com.draritra.process_flow.engine.ProcessPlan;
import com.draritra.process_flow.engine.ProcessStage;
import com.draritra.process_flow.engine.serialization.MapperFactory;
import com.draritra.process_flow.engine.stages.IProcessStageListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.glide.util.Log;

/** Abstraction over the calls from the MID to the Hub REST API of the instance. */
public class IntegrationHubMidChannelWrapper implements IntegrationHubMidChannelConstants{

    /**
     * Added with an empty value to every request by getRESTClient, so only the parameter's
     * presence is sent.
     */
    private static final String INTEGRATION_SEMAPHORE_PARAM = "sysparm_rest_integration_pool";
    /**
     * Used both as the buffer size given to DiskBackedBufferedOutputStream and as the content
     * length set on streamed PUTs.
     */
    private static final int DEFAULT_CONTENT_LENGTH_STREAMING = 4096;
    /**
     * Prefix for the buffer created for each plan upload; the current time in milliseconds is
     * passed alongside it.
     */
    private static final String PLAN_DISK_OUTPUTSTREAM_PREFIX = "processPlan-";


    /**
     * Returns only the body text, so callers cannot see the status code, and
     * MIDIntegrationInfoResolver treats a nil body as failure. For example, alias abc requests
     * integration/abc.
     */
    public static String getIntegrationInfoJSON(String aliasId){
        return makeGetCallString(String.format("integration/%s", aliasId));
    }

    /**
     * Posts the serialised connection data to the integration resource and returns only the body
     * text.
     */
    public static String getIntegrationInfoFromConnection(String connectionInfo){
        return makePostCall("integration", connectionInfo).getBody();
    }

    /**
     * Returns the whole response so the caller reads the plan from the body itself rather than as
     * one string.
     */
    public static HTTPResponse getProcessPlanJSON(String contextId) throws IOException {
        return makeGetCallStream(String.format("plan/%s", contextId));
    }

    public static HTTPResponse getSubflowProcessPlanJSON(String subflowPlanId) throws IOException {
        return makeGetCallStream(String.format("subflow/%s", subflowPlanId));
    }

    public static HTTPResponse putProcessPlanJSON(String contextId, ProcessPlan plan){
        InstanceRESTClient client = getRESTClient(String.format("plan/%s", contextId));
        return makePutStreamedCall(client, plan);
    }

    /**
     * Does the same PUT as putProcessPlanJSON and adds a URL-encoded midName parameter for the MID
     * selected by the caller.
     */
    public static HTTPResponse putProcessPlanJSONNewMid(String contextId, ProcessPlan plan, String midName){
        InstanceRESTClient client = getRESTClient(String.format("plan/%s", contextId));
        client.addParameter("midName", StringUtil.urlEncode(midName));
        return makePutStreamedCall(client, plan);
    }

    public static HTTPResponse postProcessPlanLogs(String contextId, String logs){
        return makePostCall(String.format("plan/%s/logs", contextId), logs);
    }

    public static HTTPResponse postOutboundMetrics(String contextId, String metrics) {
        return makePostCall(String.format("metrics", contextId), metrics);
    }

    /**
     * Serialises the listener and the stage each to a JSON string, then wraps both in a map that
     * is serialised again, so the posted body holds two string fields that contain nested JSON. A
     * serialisation failure is logged and swallowed, and the POST response is discarded, so
     * callers get no signal when the notification fails.
     */
    public static void postStageChange(IProcessStageListener listener, ProcessStage currentStage) {
        Map<String, String> data = new HashMap<>();
        ObjectWriter writer = MapperFactory.getWriter();
        try {
            data.put("listener", writer.writeValueAsString(listener));
            data.put("stage", writer.writeValueAsString(currentStage));
            makePostCall("stage", MapperFactory.getWriter().writeValueAsString(data));

        } catch (JsonProcessingException e) {
            Log.error("Error notifying Stage Change from mid to instance", e);
        }
    }




    private static String makeGetCallString(String resource){
        return makeGetCall(resource).getBody();
    }

    private static HTTPResponse makeGetCallStream(String resource) throws IOException {
        return makeGetCall(resource);
    }

    private static HTTPResponse makeGetCall(String resource){
        return getRESTClient(resource).get();
    }

    /**
     * Writes the whole plan JSON into the disk-backed buffer first, then PUTs the buffer's
     * auto-closing input stream with chunked transfer enabled. The finally block closes the buffer
     * whether the PUT returns or throws.
     */
    private static HTTPResponse makePutStreamedCall(InstanceRESTClient client, ProcessPlan plan){
        DiskBackedBufferedOutputStream bufferedOutputStream = new DiskBackedBufferedOutputStream(DEFAULT_CONTENT_LENGTH_STREAMING, PLAN_DISK_OUTPUTSTREAM_PREFIX, String.valueOf(System.currentTimeMillis()));
        try {
            plan.toJSON(bufferedOutputStream);
            client.enableContentChunked();
            client.setContentLength(DEFAULT_CONTENT_LENGTH_STREAMING);
            return client.put(bufferedOutputStream.getAutoClosingInputStream());
        }finally {
            bufferedOutputStream.close();
        }
    }

    /**
     * The string parameter is the request body for every POST, not only for logs.
     */
    private static HTTPResponse makePostCall(String resource, String logs){
        InstanceRESTClient client = getRESTClient(resource);
        return client.post(logs);
    }

    /**
     * Every client addresses the hub resource under "now", with resource as the remaining path,
     * for example plan/ctx1.
     */
    private static InstanceRESTClient getRESTClient(String resource){
        InstanceRESTClient client = new InstanceRESTClient("now", "hub", resource);
        client.addParameter(INTEGRATION_SEMAPHORE_PARAM, "");
        return client;
    }
}
