/*
 * A singleton store of policies keyed by id that keeps the check registry in step with them.
 * policy() upserts: when the id already exists, it first removes checks and client links that the
 * incoming version drops. It then stores the policy, names each check, tags it with the policy id
 * and registers it. removePolicy undoes these links and returns the result of recomputing the
 * affected clients' checksums.
 */
package com.quavonia.mid.mon.model;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class PolicyRegistry {

    /**
     * A public field that starts at this fixed value; nothing in this class changes it.
     */
    public String lastUpdateTime = "2000-01-01 00:00:00";
    private Map<String, Policy> policyMap = new ConcurrentHashMap<>();

    private static final PolicyRegistry instance = new PolicyRegistry();

    public static PolicyRegistry getInstance() {
        return instance;
    }

    /**
     * The diff must run before put, because after put getPolicy would return the incoming policy.
     */
    public void policy(Policy policy) {
        Policy curPolicy = getPolicy(policy.getId());
        if (curPolicy != null) {
            diffPolicies(policy, curPolicy);
        }
        policyMap.put(policy.getId(), policy);
        for (Check check : policy.getChecks()) {
            // Names combine policy and check; for example, policy "cpu" with check "load" becomes
            // "policy: cpu, check:load".
            check.setName(createCheckName(policy, check));
            check.setPolicyId(policy.getId());  // store the owning policy id in the check
            CheckRegistry.getInstance().addCheck(check, policy);
        }
    }

    private String createCheckName(Policy policy, Check check) {
        return "policy: " + policy.getName() + ", check:" + check.getName();
    }

    /**
     * removedChecks are checks present only in the stored policy.
     */
    private void diffPolicies(Policy policy, Policy curPolicy) {
        // update check registry  - identify removed checks to be removed also from the registry
        Set<String> storedCheckIds = curPolicy.getChecks().stream().map(Check::getId).collect(Collectors.toSet());
        Set<String> incomingCheckIds = policy.getChecks().stream().map(Check::getId).collect(Collectors.toSet());
        // Holds the ids that are only in the stored policy.
        Set<String> removedChecks = Sets.difference(storedCheckIds, incomingCheckIds);
        if (removedChecks.size() > 0) {
            // Checks are detached from each client of the stored policy before they leave the
            // registry.
            for (String client : curPolicy.getClients()) {
                CheckRegistry.getInstance().removeChecksForClient(client, removedChecks);
            }
            CheckRegistry.getInstance().removeChecks(removedChecks);
        }

        // remove client -> policy mapping if removed
        Set<String> removedClients = Sets.difference(new HashSet<>(curPolicy.getClients()), new HashSet<>(policy.getClients()));
        for (String removedClient : removedClients) {
            CheckRegistry.getInstance().getClientToChecks().get(removedClient).getPolicyIds().remove(policy.getId());
            CheckRegistry.getInstance().removeChecksForClient(removedClient, incomingCheckIds);
        }
    }

    public Collection<Policy> getPolicies() {
        return policyMap.values();
    }

    /**
     * An unknown id returns an empty map and changes nothing.
     */
    public Map<String, Integer> removePolicy(String policyId) {
        Policy policy = getPolicy(policyId);
        if (policy == null) {
            return Collections.emptyMap();
        }

        // remove checks for given policy from check registry
        Set<String> checkIds = policy.getChecks().stream().map(Check::getId).collect(Collectors.toSet());
        CheckRegistry.getInstance().removeChecks(checkIds);

        // remove policyId for clients
        for (String clientName : policy.getClients()) {
            CheckRegistry.getInstance().getClientToChecks().get(clientName).getPolicyIds().remove(policyId);
            // remove the policy's checks from the client
            CheckRegistry.getInstance().removeChecksForClient(clientName, checkIds);
        }

        // remove policy from map
        policyMap.remove(policyId);

        // update clients checksum
        return CheckRegistry.getInstance().updateClientsCheckSum(policy.getClients(), true);
    }

    /**
     * The explicit null test is needed because ConcurrentHashMap.get throws on a null key.
     */
    public Policy getPolicy(String policyId) {
        if (policyId == null) {
            return null;
        }
        return policyMap.get(policyId);
    }
}
