/*
 * A batch of RCA queries from the instance; answered by filling in each query's result.
 */
package com.draritra.sa.analytics.common.model;

import com.draritra.sa.analytics.common.query.RCAQuery;

import java.util.ArrayList;
import java.util.List;

public class RCAQueryMessage {
    private List<RCAQuery> fRcaQueries = new ArrayList<RCAQuery>();

    public List<RCAQuery> getRcaQueries() { return fRcaQueries; }
    public void setRcaQueries(List<RCAQuery> queries) { fRcaQueries = queries == null ? new ArrayList<RCAQuery>() : queries; }
}
