/*
 * Allows only data queries and data changes (SELECT, WITH, INSERT, UPDATE, DELETE, MERGE, UPSERT,
 * REPLACE); schema, permission and session statements are rejected.
 */
package com.quavonia.mid.probe.orchestration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WhitelistedOperationPolicy implements Policy {
    private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
            "SELECT", "WITH", "INSERT", "UPDATE", "DELETE", "MERGE", "UPSERT", "REPLACE"));

    @Override
    public boolean isInvalid(String sql) {
        for (String s : OrchestrationUtils.splitSQLs(sql))
            if (!ALLOWED.contains(OrchestrationUtils.firstKeyword(s)))
                return true;
        return false;
    }

    @Override
    public String violationMessage() {
        return "Only SELECT, WITH, INSERT, UPDATE, DELETE, MERGE, UPSERT and REPLACE operations are allowed.";
    }
}
