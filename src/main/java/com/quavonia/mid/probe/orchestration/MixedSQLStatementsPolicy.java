/*
 * Rejects requests that mix a query with other statements: a query must run alone, the other
 * statements run together as a batch.
 */
package com.quavonia.mid.probe.orchestration;

import java.util.List;

public class MixedSQLStatementsPolicy implements Policy {
    @Override
    public boolean isInvalid(String sql) {
        List<String> sqls = OrchestrationUtils.splitSQLs(sql);
        if (sqls.size() < 2)
            return false;
        for (String s : sqls)
            if (OrchestrationUtils.isQuery(s))
                return true;
        return false;
    }

    @Override
    public String violationMessage() {
        return "A query statement cannot be mixed with other SQL statements.";
    }
}
