/*
 * Wraps a JDBC connection to run a query or stored procedure and walk the rows as string maps.
 * query or callStoredProcedure opens a result set, and each next call copies the current row into
 * a map keyed by column label. Binary columns are Base64-encoded, and Oracle timestamps use the
 * optional date format. SQL errors are never thrown; they are logged, stored for isError and
 * getSQLException, and close resets the set so later next calls return false.
 */
package com.quavonia.monitor.jdbc;

import com.glide.util.Base64;
import com.draritra.commons.jdbc.IJDBC;
import com.draritra.commons.jdbc.JDBCUtil;
import com.draritra.commons.jdbc.StoredProcedure;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import oracle.jdbc.OracleResultSet;

/**
 * 
 * A simple class for returning rows from a SQL query.
 * 
 * Currently supports column values via a map.
 * 
 * Usage is like this:

 * JDBCRowSet rs = new JDBCRowSet(c);
 * String sql = "SELECT * from MyTable";
 * rs.query(sql);
 * while (rs.next()) {
 *   HashMap values = rs.getValues();
 *   ... etc
 * }

 * Supports Oracle date/time formats. Just set the date format.
 *
 * 
 */

public class JDBCRowSet implements IJDBC {
 
    private static final Logger fLogger = LoggerFactory.getLogger(JDBCRowSet.class);

    Statement fStatement;
    ResultSet fRS;
    Connection fConnection;
    StoredProcedure fSP;
    /**
     * Current row's values keyed by column label; a fresh map replaces it on every next call.
     */
    HashMap fNameValues = new HashMap();
    boolean fError;
    boolean fAutoClose = true;
    String fErrorString;
    private int fQueryTimeoutSeconds;
    private SQLException fSQLException;
	private SimpleDateFormat fDateFormat;
	/**
	 * Binary type codes are held as strings, so isBinary converts the int code before looking it
	 * up.
	 */
	private final Set<String> fBinaryTypes;

    public JDBCRowSet( Connection c ) {
        fConnection = c;
        fBinaryTypes = JDBCUtil.getBinaryTypes();
    }

    public void setStatement(Statement statement) {
        fStatement = statement;
    }
    /**
     * Perform a query that selects and returns rows. Run "next" to walk through the results.
     * 
     * @param statement
     */
    public void query( String statement) {
        try {
            // Reuses a statement supplied through setStatement; otherwise creates one, which close
            // later nulls so the next query makes a new one.
            if (fStatement == null) fStatement = fConnection.createStatement();
            fStatement.setQueryTimeout(fQueryTimeoutSeconds); //0 means no timeout
            fRS = fStatement.executeQuery(statement);
        } catch (SQLException e) {
            fLogger.error("Error when trying to execute: " + statement);
            // Failures do not propagate: close nulls the result set so next returns false, and the
            // exception is kept for callers.
            close();
            setSQLException(e);
        }
    }
    
    public void callStoredProcedure(String procedureName, ArrayList params) throws ParseException, IOException {
        try {
            fSP = new StoredProcedure(fConnection, procedureName, params);
            fStatement = fSP.getCallStatement();
            fStatement.setQueryTimeout(fQueryTimeoutSeconds);
            fRS = fSP.execute();
        } catch (SQLException e) {
            fLogger.error("Error when trying to execute stored procedure: " + procedureName);
            close();
            setSQLException(e);
        }
    }
    
    public ArrayList getStoredProcedureOutputs() {
        // Without a prior stored procedure call there are no outputs, so an empty list is
        // returned.
        if (fSP == null) return new ArrayList();
        try {
            return fSP.getOutputs();
        } catch (SQLException e) {
            fLogger.error("Error when trying to get stored procedure outputs: " + fSP.getName());
            close();
            setSQLException(e);
        }
        return new ArrayList();
    }
    
    public String getValue(String name) {
        // Returns null for an absent label, for SQL NULL, and for binary columns with no bytes.
        return (String) fNameValues.get(name);
    }
    
    /**
     * Returns the declared type of a column based on java.sql.Types.
     * @param name
     * @return -99 on error
     */
    public int getType(String name) {
        try {
            ResultSetMetaData rm = fRS.getMetaData();
            // Label matching is case-sensitive, and -1 comes back when no column matches.
            int pos = getPositionByName(name);
            return rm.getColumnType(pos);
        } catch (SQLException e) {
            setSQLException(e);
        }
        return -99; //ukn
    }

    /**
     * Returns the maximum display size of the column.
     * -1 on error
     * @param name
     * @return
     */
    public int getSize(String name) {
        try {
            ResultSetMetaData rm = fRS.getMetaData();
            return rm.getColumnDisplaySize(getPositionByName(name));
        } catch (SQLException e) {
            setSQLException(e);
        }
        return -1;
    }

    /**
     * Returns the fully qualified Java class name for the column's values.
     * @param name
     * @return "unknown" on error
     */
    public String getColumnClassName(String name) {
        try {
            ResultSetMetaData rm = fRS.getMetaData();
            return rm.getColumnClassName(getPositionByName(name));
        } catch (SQLException e) {
            setSQLException(e);
        }
        return "unknown";
    }
    
    /**
     * Searches the column names given a case-sensitive name and returns its position.
     * 
     * @param name
     * @return -1 if not found
     */
    private int getPositionByName(String name) {
        try {
            ResultSetMetaData rm = fRS.getMetaData();
            // JDBC numbers columns from 1, hence the inclusive upper bound.
            for (int j = 1; j <= rm.getColumnCount(); j++) {
                String columnName = rm.getColumnLabel(j);
                if (name.equals(columnName)) return j;
            }
        } catch (SQLException e) {
            setSQLException(e);
        }
        return -1;
    }
    /**
     * Returns the next row in the result set. Returns true if the result set has
     * a new row. Returns false if there are no more rows.
     *
     * When result set has no more rows, it will close the result set and statement by default.
     * 
     * @return
     */
    public boolean next() {
        // fRS is null after a failed query, after close, or after auto-close at the end of the
        // rows.
        if (fRS == null) return false;

        try {
            // collect the values of the current row
            fNameValues = new HashMap();
            if (!fRS.next())
            {
                if (fAutoClose)
                    close();
                return false;
            }
            ResultSetMetaData rm = fRS.getMetaData();
            for (int j = 1; j <= rm.getColumnCount(); j++) {
                String columnName = rm.getColumnLabel(j);
                String value = null;
                int type = rm.getColumnType(fRS.findColumn(columnName));
                if (isBinary(type)) {
                    byte[] bytes = fRS.getBytes(columnName);
                    // A null or zero-length binary value is stored as null rather than as an empty
                    // encoding.
                    if (bytes != null && bytes.length > 0) {
                        value = Base64.encode(bytes);
                    }    
                } else if (isOracle() && type == Types.TIMESTAMP && fDateFormat != null) {
                    Timestamp ts = fRS.getTimestamp(columnName);
                    if (ts != null) {
                    	value = fDateFormat.format(ts);
                    }
                }  else {
                    value = fRS.getString(j);
                }
                fNameValues.put(columnName, value);
            }
            return true;
        } catch (SQLException e) {
            close();
            setSQLException(e);
        }
        return false;
    }

    private boolean isBinary(int inSQLType) {
        return fBinaryTypes.contains(String.valueOf(inSQLType));
    }

    public void close() {
        try {
            if (fRS != null) fRS.close();
            if (fStatement != null) fStatement.close();
        } catch (SQLException e) {
            setSQLException(e);
        } finally {
            // Runs even if closing throws, so next returns false afterwards and query builds a new
            // statement.
            fRS = null;
            fStatement = null;
        }
    }

    public HashMap getValues() {
        return fNameValues;
    }

    public boolean isError() {
        return fError;
    }
    
    public String getErrorString() {
        if (fSQLException == null) return null;
        return fSQLException.toString();
    }
    
    public SQLException getSQLException() {
        return fSQLException;
    }

    /**
     * If set to false, does not close the result set and statement once all rows are read. Default is true.
     * 
     * @param b
     */
    public void setAutoClose(boolean b) {
        fAutoClose = b;
    }

    private void setSQLException(SQLException e) {
        fError = true;
        fSQLException = e;
        fLogger.error(e);
    }
    /**
     * Sets the number of seconds the driver will wait for a Statement object to execute to
     * the given number of seconds. If the limit is exceeded, an SQLException is thrown.
     * A value of zero means there is no limit.
     * 
     * @param timeoutSeconds >0 or no effect
     */
    public void setQueryTimeoutSeconds(int timeoutSeconds) {
        // Zero or negative values are ignored, so a timeout once set cannot be cleared back to no
        // limit here.
        if (timeoutSeconds > 0) {
            fQueryTimeoutSeconds = timeoutSeconds;
        }
    }
    
    @Override
    public SimpleDateFormat getDateFormat() {
		return fDateFormat;
	}

    @Override
	public void setDateFormat(SimpleDateFormat dateFormat) {
		fDateFormat = dateFormat;
	}
	
    @Override
	public boolean isOracle() {
        // Depends on the current result set, so it is false before a query and after close.
        return (fRS != null && fRS instanceof OracleResultSet);
	}
}
