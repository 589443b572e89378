/*
 * Keeps the process-wide registry of checks by id and, for each client, the check ids and policy
 * ids assigned to it. addCheck records a check under every client its policy lists. For checks
 * whose params carry cred_id it resolves credentials, and it then stores the check's checksum.
 * updateClientsCheckSum refreshes each named client's checksum and can also count that client's
 * checks, adding one for each extra CI a check is bound to under auto-binding policies.
 */
package com.quavonia.mid.mon.model;

import com.quavonia.mid.mon.CheckConfigurationBuilder;
import com.quavonia.mid.mon.util.MonitoringLogger;
import com.draritra.core_automation_common.logging.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CheckRegistry {
    private static Logger LOG = MonitoringLogger.getLogger(CheckRegistry.class);

    private static CheckRegistry instance = new CheckRegistry();

    /**
     * Maps check id to check; a later addCheck with the same id replaces the stored check.
     */
    private Map<String, Check> checksMap = new ConcurrentHashMap<>();
    /**
     * Maps each client name to its ClientConfiguration, which is created the first time the client
     * is seen.
     */
    private Map<String, ClientConfiguration> clientToChecks = new ConcurrentHashMap<>();

    private CheckRegistry() {

    }

    public static CheckRegistry getInstance() {
        return instance;
    }

    public void addCheck(Check check, Policy policy) {
        checksMap.put(check.getId(), check);
        for(String client : policy.getClients()) {
            ClientConfiguration config = clientToChecks.computeIfAbsent(client, k -> new ClientConfiguration());
            config.getCheckIds().add(check.getId());
            Map<String, Object> checkParams = CheckConfigurationBuilder.getCheckParameters(check);
            // resolveCredentials only if a credential is set
            if(checkParams != null && checkParams.containsKey("cred_id")) {
                // Without a CI map for this client, or without auto-binding, plain resolution is
                // used. Otherwise credentials are resolved once per bound CI, using that CI's
                // params for this check, or the check's own params when the CI has none.
                if (policy.getCis() == null || policy.getCis().get(client) == null || !policy.isAutoBinding()) {
                    // This runs inside the client loop, so a policy with several clients resolves
                    // the same check once per client.
                    CheckConfigurationBuilder.resolveCredentials(check);
                } else {
                    for(String ci : policy.getCis().get(client).keySet()) {
                        Map<String, Object> paramsForAddingCredential = policy.getCis().get(client).get(ci).get(check.getId());
                        if (paramsForAddingCredential == null) {
                            paramsForAddingCredential = checkParams;
                        }
                        CheckConfigurationBuilder.resolveCredentialsFromParamMap(check, paramsForAddingCredential);
                    }

                }

            }
            config.getPolicyIds().add(policy.getId());

        }
        // The checksum is taken after credential resolution, so it reflects whatever that
        // resolution changed on the check.
        check.updateCheckSum();
    }

    private static Map<String, Object> getCheckParameters(Check check) {
        Object params = check.getAdditionalProperties().get("params");
        return (Map<String, Object>)params;
    }

    public Map<String, Check> getChecksMap() {
        return checksMap;
    }

    public Map<String, ClientConfiguration> getClientToChecks() {
        return clientToChecks;
    }


    /* Remove the check elements from all policies mapping table */
    void removeChecks(Collection<String> ids) {
        // Removes checks from the id map only; client configurations keep the ids until
        // removeChecksForClient drops them.
        checksMap.keySet().removeAll(ids);
    }

    /* Remove the check element from client to check (relevant at partial config) */
    void removeChecksForClient(String client, Collection<String> checkIds) {
        // A client that was never registered is ignored.
        if (clientToChecks.get(client) != null) {
            clientToChecks.get(client).removeCheckIds(checkIds);
        }
    }

    /**
     * Every name must already be in clientToChecks. With calcCheckNum, each of the client's
     * policies must exist in PolicyRegistry; without it, the returned map stays empty.
     */
    public Map<String, Integer> updateClientsCheckSum(Collection<String> clientNames, boolean calcCheckNum) {
        Map<String, Integer> clientToCheckNumber = new HashMap<>(clientNames.size());
        for(String clientName : clientNames) {
            // The previous value is used only for the debug log below.
            int prevCheckSum =  clientToChecks.get(clientName).checksum;
            clientToChecks.get(clientName).updateChecksum(clientName);
            if(calcCheckNum) {
                Map<String, Set<String>> checkIdToCis = new HashMap<>();
                for(String policyId : clientToChecks.get(clientName).getPolicyIds()) {
                    Policy policy = PolicyRegistry.getInstance().getPolicy(policyId);
                    if (policy.isAutoBinding()) {
                        // An auto-binding policy must have a CI map for every client it is listed
                        // under.
                        Map<String, Map<String, Map<String, Object>>> ciToCheckParams = policy.getCis().get(clientName);
                        for (String ci : ciToCheckParams.keySet()) {
                            for(String checkId : ciToCheckParams.get(ci).keySet()) {
                                checkIdToCis.putIfAbsent(checkId, new HashSet<>());
                                checkIdToCis.get(checkId).add(ci);
                            }
                        }
                    }
                }
                int numOfChecks = clientToChecks.get(clientName).getCheckIds().size();
                // a check bound to several CIs counts once per CI
                for(Map.Entry<String, Set<String>> entry : checkIdToCis.entrySet()) {
                    // For example, 3 check ids where check A is bound to CIs x, y and z count as 3
                    // + 2 = 5.
                    if(entry.getValue().size()>1) {
                        numOfChecks += entry.getValue().size() -1;
                    }
                }
                clientToCheckNumber.put(clientName, numOfChecks);
            }
            if(LOG.isDebugEnabled()) {
                int currentCheckSum = clientToChecks.get(clientName).checksum;
                if(prevCheckSum != currentCheckSum) {
                    LOG.debug("client " + clientName + " changed its configuration, old checksum " + prevCheckSum + " new checksum " + currentCheckSum);
                }
            }

        }
        return clientToCheckNumber;
    }

}
