package com.quavonia.mid.mon.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Represents client checks & policies assignments and has the computed checksum of these
 */
public class ClientConfiguration {

    // set of check IDs assigned to the client
    private Set<String> checkIds = new HashSet<>();

    // set of policy IDs assigned to the client
    private Set<String> policyIds = new HashSet<>();

    int checksum;

    /**
     * Returned and stored as the live set, not a copy, so changes made through it affect this
     * configuration.
     */
    public Set<String> getCheckIds() {
        return checkIds;
    }

    public void setCheckIds(Set<String> checkIds) {
        this.checkIds = checkIds;
    }

    public Set<String> getPolicyIds() {
        return policyIds;
    }

    public void setPolicyIds(Set<String> policyIds) {
        this.policyIds = policyIds;
    }

    /**
     * Only drops check IDs; the checksum stays stale until updateChecksum runs.
     */
    void removeCheckIds(Collection<String> checkIdsInPolicy) {
        checkIds.removeAll(checkIdsInPolicy);
    }

    /**
     * Every check ID must be in the check registry; a policy without CIs or without an entry for
     * clientName adds nothing. Addition makes the result independent of set order, and int overflow wraps.
     */
    void updateChecksum(String clientName) {
        // we need to collect checksums of policies checks and parameters to compute cumulative checksum
        Map<String, Check> checkMap = CheckRegistry.getInstance().getChecksMap();
        PolicyRegistry policyReg = PolicyRegistry.getInstance();
        int checksCheckSum = 0;    // checksum computed from checks
        for (String checkId : checkIds) {
            checksCheckSum += checkId.hashCode() ^ checkMap.get(checkId).getCheckSum();
        }

        // compute checksum from policy parameters for client
        int policyParamsCheckSum = 0;
        for (String policyId : policyIds) {
            if (policyReg.getPolicy(policyId).getCis() != null) {
                policyParamsCheckSum += Objects.hashCode(policyReg.getPolicy(policyId).getCis().get(clientName));
            }
        }

        // Example: checks sum 10 and policy sum 2 give 10 + 31 * 2 = 72.
        checksum = checksCheckSum + 31 * policyParamsCheckSum;    // compute cumulative policy checksum
    }

    public int getChecksum() {
        return checksum;
    }

}
