/*
 * Applies several policies in turn; SQL is invalid as soon as one of them rejects it, and the
 * violation message is that policy's message.
 */
package com.quavonia.mid.probe.orchestration;

import java.util.Collection;

public class ChainPolicy implements Policy {
    private final Collection<Policy> fPolicies;
    private Policy fViolated;

    public ChainPolicy(Collection<Policy> policies) {
        fPolicies = policies;
    }

    @Override
    public boolean isInvalid(String sql) {
        fViolated = null;
        for (Policy p : fPolicies) {
            if (p.isInvalid(sql)) {
                fViolated = p;
                return true;
            }
        }
        return false;
    }

    @Override
    public String violationMessage() {
        return fViolated == null ? null : fViolated.violationMessage();
    }
}
