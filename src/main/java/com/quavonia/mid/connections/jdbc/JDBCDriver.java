/*
 * Maps JDBC URL prefixes to driver class names so that a connection can be opened when no driver
 * is named.
 */
package com.quavonia.mid.connections.jdbc;

import java.util.HashMap;
import java.util.Map;

public class JDBCDriver {
	
	private static final Map<String,String> DRIVERS = new HashMap<String,String>();
	
	static {
		DRIVERS.put("jdbc:oracle:thin:","oracle.jdbc.OracleDriver");
		DRIVERS.put("jdbc:sqlserver:","com.microsoft.sqlserver.jdbc.SQLServerDriver");
		DRIVERS.put("jdbc:mysql:","org.mariadb.jdbc.Driver");
	}
	
	private JDBCDriver() {}
	
	/**
	 * Returns the value for the first prefix the string starts with, or null if none matches.
	 */
	public static String getDriver(String connectionString) {
		
		for(Map.Entry<String,String> driver : DRIVERS.entrySet()) {
			if (connectionString.startsWith(driver.getKey()))
				return driver.getValue();
		}

		return null;
	}
	

}
