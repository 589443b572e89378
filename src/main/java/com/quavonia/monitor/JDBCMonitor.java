/*
 * Base for monitors that query a database over JDBC around each run. preRun builds the connection
 * string from parameters, opens a connection with the configured driver and reads the query.
 * postRun closes that connection, so subclasses use getConnection and fQuery only between the two.
 */
package com.quavonia.monitor;

import com.glide.util.StringUtil;
import com.quavonia.mid.connections.jdbc.JDBCConnection;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.jdbc.IDataSource;
import com.draritra.commons.jdbc.IJDBC;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

/**
  Base monitor that opens a JDBC connection (SQL Server by default) before each run and closes it afterwards.
 */
public abstract class JDBCMonitor extends AMonitor implements IJDBC, IDataSource {
	private static final Logger fLogger = LoggerFactory.getLogger(JDBCMonitor.class);
	
    protected Connection fConnection;
    protected String fQuery;
    protected boolean fDebug;
    
    private final String SQLSERVER_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

    protected String fDatabaseName;

    public JDBCMonitor(String sysId, Hashtable hash, int interval) {
    	super(sysId, hash, interval);

    	// Read once at construction; when set, preRun logs the driver and the connection string.
    	fDebug = getParameterBoolean(MIDConfigParameter.DEBUG, false);
    }

    @Override
    protected void preRun() {
    	String driver = getParameter("jdbc_driver", SQLSERVER_DRIVER);
    	String connectionString = getConnectionString();
    	
    	if (fDebug) {
    		fLogger.info("Using driver " + driver);
    		fLogger.info("Using connection string " + connectionString);
    	}
    	
    	JDBCConnection connection = new JDBCConnection(driver, connectionString);

    	// A failed connect is logged and not rethrown, leaving fConnection null.
    	fConnection = null;
    	try {
        	fConnection = connection.connect();
		} catch (Exception e) {
			fLogger.error(e);
		}
    	
    	fQuery = getParameter("query");
    }
    
    @Override
    protected void postRun() {
    	super.postRun();
    	
    	// Errors from close are ignored, so postRun always completes.
    	try {
    		if (fConnection != null)
    			fConnection.close();
    	} catch (SQLException e) {
    	}
    }
    
    private String getConnectionString() {
    	String   connectionString = getParameter("connection_string");

    	/*
    	 * Fall back to connection_path when connection_string is not set,
    	 * then append the database name if one is provided.
    	 */
    	if (StringUtil.nil(connectionString))
    		connectionString = getParameter("connection_path");

    	// Also stores the database name in fDatabaseName for subclasses, refreshed on every
    	// preRun.
    	fDatabaseName = getParameter("database_name");
    	
    	if (! StringUtil.nil(fDatabaseName)) {
			if (connectionString.endsWith("databaseName="))
				connectionString += fDatabaseName;
			else if (connectionString.endsWith(";"))
				connectionString += "databaseName=" + fDatabaseName;
			else
				connectionString += ";databaseName=" + fDatabaseName;
    	}
    	
    	return connectionString;
    }
    
    public Connection getConnection() {
       	return fConnection;
    }
    
}
