/*
 * Keeps one process-wide map from agent id to ClientState and controls which agents may register.
 * createClient first drops clients that have not been seen for a configurable number of seconds,
 * then admits the agent if the registry is below a configurable cap or already holds that id.
 * Otherwise it closes the session with a policy-violation reason and returns null. updateClient
 * only refreshes ids that are already known. Removing expired clients also removes their ids from
 * the check registry's client map and from every policy's client list. Both limits are read from
 * Config on each call.
 */
package com.quavonia.mid.mon.model;

import com.glide.collections.StringMap;
import com.quavonia.mid.mon.util.MonitoringLogger;
import com.quavonia.mid.services.Config;
import com.draritra.core_automation_common.logging.Logger;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.websocket.CloseReason;
import javax.websocket.Session;

public class ClientRegistry {

    /**
     * Created eagerly; the private constructor means this is the only registry.
     */
    private static ClientRegistry instance = new ClientRegistry();
    private static Logger LOG = MonitoringLogger.getLogger(ClientRegistry.class);

    // map: agent_id -> ClientState
    private Map<String, ClientState> allClients;

    /**
     * Property names passed to Config with defaults of 5000 agents and 180 seconds.
     */
    private static final String MID_AGENT_NOW_MAX_ALLOWED_AGENTS  = "sn_agent.mid.max_allowed_agents";
    private static final String MID_AGENT_NOW_AGENT_EXPIRATION = "sn_agent.mid.agent_expiration_sec";
    /**
     * Static, so every caller of getAgentProperties shares this one map.
     */
    private static StringMap agentProperties = new StringMap();

    private ClientRegistry() {
        allClients = new ConcurrentHashMap<>();
    }

    public static ClientRegistry getInstance() {
        return instance;
    }

    /**
     * Keeps clients seen within ClientState.INACTIVE_MILLIS; collecting into a Set lets Client
     * equality decide duplicates.
     */
    public Set<Client> getUpToDateClients() {
        return allClients.values().stream()
                .filter(cs -> !cs.isInactive())
                .map(ClientState::getClient)
                .collect(Collectors.toSet());
    }

    private int getMaxAllowedAgents() {
        return Config.get().getIntProperty(MID_AGENT_NOW_MAX_ALLOWED_AGENTS, 5000);
    }

    private int getClientExpirationTime() {
        return Config.get().getIntProperty(MID_AGENT_NOW_AGENT_EXPIRATION, 180);
    }

    public ClientState createClient(Client client, Session session) {
        // Read outside the lock so the config lookup does not hold other registrations.
        int maxAllowedAgents = getMaxAllowedAgents();
        synchronized(this) {
            removeExpiredClients(client.getAgentId());
            // The containsKey test lets a known agent reconnect at the cap. With a limit of 5000
            // and 5000 entries, a new id is refused but a present id still passes.
            if (allClients.size() < maxAllowedAgents || allClients.containsKey(client.getAgentId())) {
                return updateOrCreateClient(client, session);
            }
        }
        // Runs outside the lock; callers must handle the null returned below.
        CloseReason closeReason = new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY,
                String.format("Number of accepted clients reached the limit of %s", maxAllowedAgents));
        try {
            session.close(closeReason);
            LOG.warn(String.format("Can't add agent [%s], the number of allowed agents reached the limit of [%d], to change the limit use the mid parameter [%s]", client.getName(), maxAllowedAgents, MID_AGENT_NOW_MAX_ALLOWED_AGENTS));
        } catch (IOException e) {
            LOG.error("Failed to close session", e);
        }

        return null;
    }

    /**
     * Does no limit check, expiry check or locking; an unknown id gets null.
     */
    public ClientState updateClient(Client client, Session session) {
        if (allClients.containsKey(client.getAgentId())) {
            return updateOrCreateClient(client, session);
        }
        return null;
    }

    private ClientState updateOrCreateClient(Client client, Session session) {
        ClientState newClientState = new ClientState(client, session);
        // putIfAbsent inserts atomically. If an entry already exists, the new state is discarded
        // and the existing one takes the new client and session.
        ClientState cl = allClients.putIfAbsent(client.getAgentId(), newClientState);
        if (cl == null) {
            return newClientState;
        }
        cl.setClient(client);
        cl.setSession(session);
        // Runs after setClient, so the timestamp is stamped on the incoming Client, which is where
        // last-seen is now read from.
        cl.updateLastSeen();

        return cl;
    }

    public void removeExpiredClients(String newClient) {
        int clientExpirationTime = getClientExpirationTime();
        Set<String> clientsToRemove = new HashSet<>();
        for(Map.Entry<String,ClientState> client : allClients.entrySet()) {
            ClientState clientState = client.getValue();
            // Integer division gives whole seconds and the test is strict. With 180 seconds,
            // 180,999 ms is kept and 181,000 ms is removed.
            long validityPeriod = (System.currentTimeMillis() - clientState.getLastSeen()) / 1000;
            if (validityPeriod > clientExpirationTime) {
                String clientKey = client.getKey();
                LOG.debug(String.format("Found expired agent [%s], signed to remove", clientKey));
                clientsToRemove.add(clientKey);
            }
        }
        if (clientsToRemove.size() > 0) {
            // never remove the client that is currently being registered
            clientsToRemove.remove(newClient);
            if (clientsToRemove.size() > 0) {
                LOG.info("Remove agents: " + clientsToRemove + "due to being unresponsive for " + clientExpirationTime + " sec, to change the expiration period use mid property "
                        + MID_AGENT_NOW_AGENT_EXPIRATION);
                // Ids are collected first and removed in bulk, so the map is not changed while its
                // entries are being scanned.
                allClients.keySet().removeAll(clientsToRemove);
                CheckRegistry.getInstance().getClientToChecks().keySet().removeAll(clientsToRemove);
                for (Policy policy : PolicyRegistry.getInstance().getPolicies()) {
                    policy.getClients().removeAll(clientsToRemove);
                }
            }
        }
    }

    /**
     * Returns null for an unknown agent id.
     */
    public Client getClient(String agentId) {
        ClientState clientState = allClients.get(agentId);
        return clientState == null ? null : clientState.getClient();
    }

    public ClientState getClientState(String agentId) {
        return allClients.get(agentId);
    }

    /**
     * Returns the map's live values view, not a snapshot.
     */
    public Collection<ClientState> getAllClients() {
        return allClients.values();
    }

    public StringMap getAgentProperties() {
        return agentProperties;
    }
}
