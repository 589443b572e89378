/*
 * Holds the settings for a JDBC connection and builds a new, already connected JDBCConnection each
 * time the cache pool calls create. The constructor, setAuthentication and setJDBCProperties must
 * run before create, because create copies the current fields into the new connection. getCacheKey
 * combines the type, URL and credentials into one string. allowed always returns 1.
 */
package com.quavonia.mid.connections.jdbc;

import com.glide.util.StringUtil;
import com.quavonia.mid.connections.AConnection;
import com.quavonia.mid.connections.CachedConnectionType;
import com.quavonia.mid.connections.ConnectionCachePool;
import com.quavonia.mid.connections.IConnectionFactory;
import com.quavonia.mid.queue_worker.JDBCWorker;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.sql.DriverManager;
import java.util.concurrent.TimeUnit;

public class JDBCConnectionFactory implements IConnectionFactory {

	private String fDriver;
	private String fConnectionString;
	private String fDriverJar;
	private String fJDBCUser;
	private String fJDBCPassword;
	private static final Logger fLogger = LoggerFactory.getLogger(JDBCConnectionFactory.class);
	private long fConnectionTimeoutMS = -1;
	private String fJDBCProperties;
	
	static {
		try {
		// Preload the DriverManager class
		Class.forName(DriverManager.class.getName());
		} catch (ClassNotFoundException ex) {
			fLogger.error("Driver Manager can not be found "+ex.getMessage());
		}

	}

	public JDBCConnectionFactory(String driver,String driverJar, String connectionString,long timeout,TimeUnit unit)
	{
		fDriver = driver;
		fDriverJar = driverJar;
		fConnectionString = connectionString;
		
		// A zero or negative timeout keeps the -1 default. For example, 30 with TimeUnit.SECONDS
		// gives 30000 ms.
		if (timeout > 0) 
			fConnectionTimeoutMS = unit.toMillis(timeout);
	}
	
	@Override
	public AConnection create(ConnectionCachePool ccPool) {

		fLogger.debug("Creating connection: "+JDBCWorker.hidePassword(fConnectionString));
		
		JDBCConnection conn = null;
		
		// A driver jar selects DynamicJDBCConnection, which is built without the timeout;
		// otherwise the plain connection receives fConnectionTimeoutMS.
		if (! StringUtil.nil(fDriverJar))
			conn = new DynamicJDBCConnection(fDriver,fDriverJar,fConnectionString);
		else 
		  conn = new JDBCConnection(fDriver,fConnectionString, fConnectionTimeoutMS);
		
		if (! StringUtil.nil(fJDBCUser)) 			
			conn.setAuthentication(fJDBCUser, fJDBCPassword);

		if (! StringUtil.nil(fJDBCProperties)) 			
			conn.setProperties(fJDBCProperties);

		conn.setPool(ccPool);		
		// connect does not throw, so a failed connection is still returned, with its error flag
		// set and no connection held.
		conn.connect();

		return conn;					
	}

	public void setAuthentication(String jdbcUser,String jdbcPassword) {
		fJDBCUser = jdbcUser;
		fJDBCPassword = jdbcPassword;
	}
	
	/**
	 * With no user, the key is the JDBC type name, then "://", then the URL. With a user, the user
	 * name and password are appended after "/?userName=".
	 */
	public String getCacheKey() {
		String cacheKey = CachedConnectionType.JDBC.toString()+"://";
		
		if (StringUtil.nil(fJDBCUser))
			return cacheKey+fConnectionString;
		else
		  return cacheKey+fConnectionString+"/?userName="+fJDBCUser+";password="+fJDBCPassword;
	}

	@Override
	public int allowed() {
		return 1;
	}

	@Override
	public CachedConnectionType getType() {	
		return CachedConnectionType.JDBC;
	}

	public void setJDBCProperties(String jdbcProperties) {
		fJDBCProperties = jdbcProperties;		
	}
}
