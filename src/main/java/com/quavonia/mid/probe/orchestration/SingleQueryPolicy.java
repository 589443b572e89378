/*
 * Allows at most one query (SELECT / WITH) per request, since only one result set is returned.
 */
package com.quavonia.mid.probe.orchestration;

public class SingleQueryPolicy implements Policy {
    @Override
    public boolean isInvalid(String sql) {
        int queries = 0;
        for (String s : OrchestrationUtils.splitSQLs(sql))
            if (OrchestrationUtils.isQuery(s))
                queries++;
        return queries > 1;
    }

    @Override
    public String violationMessage() {
        return "Only a single query statement is allowed per request.";
    }
}
