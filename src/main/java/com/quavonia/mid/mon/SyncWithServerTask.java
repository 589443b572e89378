/*
 * Reports the connected agents to the primary instance. It takes the registry's up-to-date
 * clients, wraps them with this node's instance sys ID and the policy registry's last update time,
 * serializes the request to JSON and posts it. Failures are only logged, and a later run sends the
 * clients that are current at that time.
 */
package com.quavonia.mid.mon;

import com.glide.communications.HTTPClient;
import com.glide.util.CollectionUtil;
import com.quavonia.mid.mon.model.Client;
import com.quavonia.mid.mon.model.ClientRegistry;
import com.quavonia.mid.mon.model.ClientsUpdateRequest;
import com.quavonia.mid.mon.model.PolicyRegistry;
import com.quavonia.mid.mon.util.CachingJsonWriter;
import com.quavonia.mid.mon.util.MonitoringLogger;
import com.quavonia.mid.services.Instances;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * Synchronizes the max last update time with the server
 * Also pushes latest update timestamp for all agents belonging to this mid
 */
public class SyncWithServerTask implements Runnable {
    private static MonitoringLogger LOG = (MonitoringLogger) MonitoringLogger.getLogger(SyncWithServerTask.class);
    /**
     * Start time in milliseconds of the previous run. Only the debug log reads it.
     */
    private long fPrevRun = 0;
    @Override
    public void run() {
        LOG.debug("Syncing with the server fPrevRun is %s, fLastUpdateTime is %s", fPrevRun, PolicyRegistry.getInstance().lastUpdateTime);
        long time = System.currentTimeMillis();
        try {
            syncClients();
        } catch (Throwable e) {
            LOG.error("Error pushing clients", e);
        }
        // This is set even when the sync failed or was skipped. It uses the time taken before the
        // sync, so it records when the last attempt began.
        fPrevRun = time;
    }

    private void syncClients() throws IOException {
        Set<Client> clients = ClientRegistry.getInstance().getUpToDateClients();
        if (CollectionUtil.isEmpty(clients)) {
            LOG.debug("No agents are connected, skipping sync");
            return;
        }
        String json = getClientUpdateJson(clients);
        // The endpoint path is appended with no separator, so the instance URL is expected to end
        // with a slash.
        String url = Instances.get().getPrimaryInstance().getURL() + "api/sn_agent/agents/updateClientTimestamp";
        LOG.trace("URL: %s, clients json: %s", url, json);
        PostMethod postMethod = new PostMethod(url);
        this.post(json, postMethod);
    }

    private int post(String json, PostMethod postMethod) throws IOException {
        StringRequestEntity requestEntity = new StringRequestEntity(
                json,
                "application/json",
                "UTF-8");

        postMethod.setRequestEntity(requestEntity);
        postMethod.addRequestHeader("Content-Type", "application/json");
        HTTPClient httpClient = Instances.get().getPrimaryInstance().getHTTPClient();
        int status = httpClient.executeMethod(postMethod);
        // Any status other than 200 is logged with the response body. The caller ignores the
        // returned status, and nothing is retried.
        if (status != 200) {
            LOG.error("HTTP call to " + postMethod.getURI() + " failed with status " + status + ". Repsonse: " + postMethod.getResponseBodyAsString());
        }
        return status;
    }

    private String getClientUpdateJson(Set<Client> clients) {
            String midSysID = Instances.get().getPrimaryInstance().getSysID();
            ClientsUpdateRequest cu = new ClientsUpdateRequest(clients, midSysID);
            cu.setLastUpdateTime(PolicyRegistry.getInstance().lastUpdateTime);
            return CachingJsonWriter.getInstance().toJson(cu);
    }
}
