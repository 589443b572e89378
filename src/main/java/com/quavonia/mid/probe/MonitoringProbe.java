/*
 * Runs monitoring commands chosen by the source parameter; most handlers read JSON from the
 * payload document and answer with an output result. A config publish updates the shared policy
 * registry, then recomputes check sums for every affected client. A policy deletion and a stats
 * request return JSON. Auto MID selection forwards selections to connected clients. An on-demand
 * request sends the policy's checks to its known clients.
 */
package com.quavonia.mid.probe;

import com.glide.util.StringUtil;
import com.quavonia.mid.mon.CheckConfigurationBuilder;
import com.quavonia.mid.mon.model.Check;
import com.quavonia.mid.mon.model.CheckRegistry;
import com.quavonia.mid.mon.model.ClientConfiguration;
import com.quavonia.mid.mon.model.ClientRegistry;
import com.quavonia.mid.mon.model.ClientState;
import com.quavonia.mid.mon.model.MidConfig;
import com.quavonia.mid.mon.model.MidSelection;
import com.quavonia.mid.mon.model.MonitoringPayload;
import com.quavonia.mid.mon.model.MonitoringStats;
import com.quavonia.mid.mon.model.Policy;
import com.quavonia.mid.mon.model.PolicyRegistry;
import com.quavonia.mid.mon.model.PublishConfigResult;
import com.quavonia.mid.mon.util.CachingJsonParser;
import com.quavonia.mid.mon.util.CachingJsonWriter;
import com.quavonia.mid.mon.util.MonitoringLogger;
import com.draritra.core_automation_common.logging.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MonitoringProbe extends AProbe {
    private static Logger LOG = MonitoringLogger.getLogger(MonitoringProbe.class);

    public static final String POLICY_DELETED = "policy_deleted";
    public static final String GET_STATS = "get_stats";
    public static final String CONFIG_PUBLISH = "config_publish";
    public static final String AUTO_MID_SELECTION = "auto_mid_selection";
    public static final String ON_DEMAND_REQUEST = "on_demand_request";

    public MonitoringProbe(Map<String, String> parameters) {
        super(parameters);
    }

    /**
     * Returns the value of the first child of the payload document's root element, which holds the
     * JSON input for publish, on-demand and MID selection commands.
     */
    private String getOutputValue() {
        return getPayloadDoc().getDocumentElement().getFirstChild().getNodeValue();
    }

    @Override
    public void probe() {
        String command = getParameter("source");
        // A source that StringUtil.nil rejects ends the probe with no output.
        if (StringUtil.nil(command)) {
            return;
        }
        logRemoteInfo("Running system command: " + command);
        switch (command) {
        case POLICY_DELETED:
            handlePolicyDeleted();
            break;
        case GET_STATS:
            handleGetStats();
            break;
        case CONFIG_PUBLISH:
            handleConfigPublish();
            break;
        case AUTO_MID_SELECTION:
            handleAutoMidSelection();
            break;
        case ON_DEMAND_REQUEST:
            handleOnDemandRequest();
            break;
        default:
            break;
        }
    }

    private void handleGetStats() {
        MonitoringStats monitoringStats = new MonitoringStats();
        createOutputResult(monitoringStats.toJson());
    }

    private void handlePolicyDeleted() {
        String policyId = getParameter("name");
        // The map returned by removePolicy is sent back unchanged as the JSON result.
        Map<String, Integer> clientsToCheckNum = PolicyRegistry.getInstance().removePolicy(policyId);
        createOutputResult(CachingJsonWriter.getInstance().toJson(clientsToCheckNum));
    }

    private void handleOnDemandRequest() {
        Policy policy = CachingJsonParser.getInstance().fromJson(getOutputValue(), Policy.class);
        // A true result means at least one check request went out, so cancelResponse is called;
        // the error text is returned only when no client received anything.
        if (runChecksForPolicy(policy)) {
            cancelResponse();
        } else {
            createOutputResult("Failed operating the check for all clients, check mid logs for more info");
        }
    }

    private void handleConfigPublish() {
        PublishConfigResult configResult = PublishConfigResult.fromJson(getOutputValue());
        PolicyRegistry.getInstance().lastUpdateTime = configResult.getTimestamp();
        // Both the new and the previous client lists of each policy are collected, so clients
        // dropped from a policy also get their check sums recomputed; the set removes duplicates.
        Collection<String> clientsOfChangedPolicies = new HashSet<>();
        for (Policy policy : configResult.getPolicies()) {
            clientsOfChangedPolicies.addAll(policy.getClients());
            Policy prevPolicy = PolicyRegistry.getInstance().getPolicy(policy.getId());
            if (prevPolicy != null) {
                clientsOfChangedPolicies.addAll(prevPolicy.getClients());
            }
            // This policy id is never stored in the policy registry; only its client list is used.
            if (policy.getId().equals("idle_agents")) {
                // idle agents get an empty configuration
                for (String client : policy.getClients()) {
                    CheckRegistry.getInstance().getClientToChecks().put(client, new ClientConfiguration());
                }
            } else {
                LOG.debug("handlePolicy of policy: " + policy.getName());
                PolicyRegistry.getInstance().policy(policy);
            }
        }
        
        // This runs after all policies are applied, so the recomputed sums reflect the whole
        // publish.
        Map<String, Integer> midClientsMap = CheckRegistry.getInstance().updateClientsCheckSum(clientsOfChangedPolicies, true);
        createOutputResult(CachingJsonWriter.getInstance().toJson(midClientsMap));
    }

    private void handleAutoMidSelection() {
        String json = getOutputValue();
        MidConfig midConfig = MidConfig.fromJson(json);
        // A null MidConfig skips all work, selections for agents with no client state are dropped,
        // and this command creates no output result.
        if (midConfig != null) {
            for (MidSelection mid : midConfig.getMidSelectionList()) {
                String agentId = mid.getAgentId();
                ClientState client = ClientRegistry.getInstance().getClientState(agentId);
                if (client != null) {
                    client.send(mid);
                }
            }
        }
    }

    /**
     * Sends each check of the policy to each listed client that has a client state. handleCiParams
     * may expand one check into several per client, and each one gets credentials resolved and is
     * marked check_request before it is sent. For example, with 2 checks and clients A and B where
     * only A has state, A gets the requests and B is logged twice.
     */
    private boolean runChecksForPolicy(Policy policy) {
        boolean agentRequestWasSent = false;
        for (Check check : policy.getChecks()) {
            for (String agentId : policy.getClients()) {
                ClientState client = ClientRegistry.getInstance().getClientState(agentId);
                if (client != null) {
                    List<Check> checks = CheckConfigurationBuilder.handleCiParams(policy, check, client.getAgentId());
                    for (Check currCheck : checks) {
                        CheckConfigurationBuilder.resolveCredentials(currCheck);
                        currCheck.setMsgType(MonitoringPayload.MessageType.check_request);
                        client.send(currCheck);
                        agentRequestWasSent = true;
                    }
                } else {
                    // A missing client is logged once per check and does not stop the loop.
                    LOG.error("can't run " + check.getName() + " for client : " + agentId + ", doesn't exist in client state map");
                }
            }
        }
        return agentRequestWasSent;
    }
}
