/*
 * What one stored procedure call produced. The results are walked in order with
 * getCurrentResultSet and nextResult (an update count shows as a null result set); output
 * parameters are read by the parameters the call was made with.
 */
package com.draritra.commons.jdbc;

import java.sql.CallableStatement;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoredProcedureExecutionResult {
    private final StoredProcedure fProcedure;
    private final CallableStatement fStatement;

    StoredProcedureExecutionResult(StoredProcedure procedure, CallableStatement statement) {
        fProcedure = procedure;
        fStatement = statement;
    }

    /** The current result as a result set, or null when it is an update count. */
    public ResultSet getCurrentResultSet() throws SQLException {
        return fStatement.getResultSet();
    }

    /** Moves to the next result; false when there are no more. */
    public boolean nextResult() throws SQLException {
        return fStatement.getMoreResults() || fStatement.getUpdateCount() != -1;
    }

    /** The call positions of the parameters that return a result set, in call order. */
    public List<Integer> getOutputResultSetParameterIndexList(List<StoredProcedureParameter> parameters) {
        List<Integer> indices = new ArrayList<Integer>();
        for (StoredProcedureParameter p : parameters) {
            int index = fProcedure.indexOf(p);
            if (p.isResultSet() && index > 0) {
                indices.add(index);
            }
        }
        java.util.Collections.sort(indices);
        return indices;
    }

    public ResultSet getOutputResultSet(Integer parameterIndex) throws SQLException {
        return (ResultSet) fStatement.getObject(parameterIndex);
    }

    /** The output parameters (cursors left out), filled with their values, keyed by name. */
    public Map<String, StoredProcedureParameter> getOutputs(List<StoredProcedureParameter> parameters) throws SQLException {
        Map<String, StoredProcedureParameter> outputs = new LinkedHashMap<String, StoredProcedureParameter>();
        ParameterMetaData md = null;
        try {
            md = fStatement.getParameterMetaData();
        } catch (SQLException e) {
            // the driver gives no parameter metadata: outputs go without it
        }
        for (StoredProcedureParameter p : parameters) {
            int index = fProcedure.indexOf(p);
            if (!p.isOutput() || p.isResultSet() || index < 0) {
                continue;
            }
            p.setValue(fStatement.getString(index));
            if (md != null) {
                try {
                    p.setMetadata(new StoredProcedureParameterMetadata(md.getParameterClassName(index), md.getParameterType(index)));
                } catch (SQLException e) {
                    // no metadata for this parameter
                }
            }
            outputs.put(p.getName(), p);
        }
        return outputs;
    }

    public void close() {
        try {
            fStatement.close();
        } catch (SQLException e) {
            // already closed or connection gone: nothing left to release
        }
    }
}
