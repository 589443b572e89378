/*
 * Calls a stored procedure through JDBC as "{call name(?, ...)}". Input values are bound as text
 * in their declared SQL type and output parameters are registered before the call. With parameter
 * remapping on (the default), the parameters are put into the order in which the database declares
 * them, matched by name; parameters the database does not list keep their order after those.
 * The statement is prepared on first use, so remapping can still be switched off after
 * construction.
 */
package com.draritra.commons.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class StoredProcedure {
    private final Connection fConnection;
    private final String fName;
    private final List<StoredProcedureParameter> fGiven;
    private List<StoredProcedureParameter> fOrdered;
    private boolean fParameterRemap = true;
    private CallableStatement fStatement;

    public StoredProcedure(Connection connection, String name, List<? extends StoredProcedureParameter> parameters) {
        fConnection = connection;
        fName = name;
        fGiven = new ArrayList<StoredProcedureParameter>();
        if (parameters != null) {
            fGiven.addAll(parameters);
        }
    }

    public String getName() {
        return fName;
    }

    public void setParameterRemap(boolean remap) {
        fParameterRemap = remap;
    }

    /** The prepared call, with all parameters bound. */
    public Statement getCallStatement() throws SQLException {
        return prepare();
    }

    /** Runs the call and returns its first result set, or null when it returns none. */
    public ResultSet execute() throws SQLException {
        CallableStatement st = prepare();
        return st.execute() ? st.getResultSet() : null;
    }

    /** Runs the call and returns all it produced: result sets, update counts and outputs. */
    public StoredProcedureExecutionResult doExecute() throws SQLException {
        CallableStatement st = prepare();
        st.execute();
        return new StoredProcedureExecutionResult(this, st);
    }

    /** The values of the output parameters (cursors left out), in call order. */
    public ArrayList getOutputs() throws SQLException {
        ArrayList<String> outputs = new ArrayList<String>();
        if (fStatement == null) {
            return outputs;
        }
        for (int i = 0; i < fOrdered.size(); i++) {
            StoredProcedureParameter p = fOrdered.get(i);
            if (p.isOutput() && !p.isResultSet()) {
                outputs.add(fStatement.getString(i + 1));
            }
        }
        return outputs;
    }

    /** The 1-based position of a parameter in the call, or -1 when it is not part of it. */
    int indexOf(StoredProcedureParameter parameter) {
        int i = fOrdered == null ? -1 : fOrdered.indexOf(parameter);
        return i < 0 ? -1 : i + 1;
    }

    private CallableStatement prepare() throws SQLException {
        if (fStatement != null) {
            return fStatement;
        }
        fOrdered = fParameterRemap ? remap() : fGiven;
        StringBuilder call = new StringBuilder("{call ").append(fName).append('(');
        for (int i = 0; i < fOrdered.size(); i++) {
            call.append(i == 0 ? "?" : ", ?");
        }
        call.append(")}");
        CallableStatement st = fConnection.prepareCall(call.toString());
        try {
            for (int i = 0; i < fOrdered.size(); i++) {
                StoredProcedureParameter p = fOrdered.get(i);
                int index = i + 1;
                if (p.isInput()) {
                    if (p.getValue() == null) {
                        st.setNull(index, p.getSQLType());
                    } else {
                        st.setObject(index, p.getValue(), p.getSQLType());
                    }
                }
                if (p.isOutput()) {
                    st.registerOutParameter(index, p.getSQLType());
                }
            }
        } catch (SQLException | RuntimeException e) {
            try {
                st.close();
            } catch (SQLException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            throw e;
        }
        fStatement = st;
        return st;
    }

    private List<StoredProcedureParameter> remap() throws SQLException {
        String schema = null;
        String proc = fName;
        int dot = fName.lastIndexOf('.');
        if (dot > 0) {
            schema = fName.substring(0, dot);
            proc = fName.substring(dot + 1);
        }
        List<StoredProcedureParameter> remaining = new ArrayList<StoredProcedureParameter>(fGiven);
        List<StoredProcedureParameter> ordered = new ArrayList<StoredProcedureParameter>();
        DatabaseMetaData md = fConnection.getMetaData();
        try (ResultSet cols = md.getProcedureColumns(fConnection.getCatalog(), schema, proc, null)) {
            while (cols.next()) {
                if (cols.getShort("COLUMN_TYPE") == DatabaseMetaData.procedureColumnReturn) {
                    continue;
                }
                String column = bare(cols.getString("COLUMN_NAME"));
                for (StoredProcedureParameter p : remaining) {
                    if (column.equalsIgnoreCase(bare(p.getName()))) {
                        ordered.add(p);
                        remaining.remove(p);
                        break;
                    }
                }
            }
        }
        ordered.addAll(remaining);
        return ordered;
    }

    /** Drops the '@' some databases put before parameter names. */
    private static String bare(String name) {
        if (name == null) {
            return "";
        }
        return name.startsWith("@") ? name.substring(1) : name;
    }
}
