/*
 * A JDBC connection whose driver comes from a jar named in the request (looked up as given, then
 * in extlib) instead of the class path; one class loader is kept per jar file.
 */
package com.quavonia.mid.connections.jdbc;

import com.quavonia.mid.services.FileSystem;
import com.draritra.automation_common.integration.exceptions.ConnectionException;
import com.draritra.automation_common.integration.exceptions.InvalidConnectionParameterException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicJDBCConnection extends JDBCConnection {

	private static final Map<String, ClassLoader> fLoaders = new ConcurrentHashMap<String, ClassLoader>();
	private final String fDriverJar;

	public DynamicJDBCConnection(String driver, String driverJar, String connectionString) {
		super(driver, connectionString);
		fDriverJar = driverJar;
	}

	@Override
	public Connection establishConnection() throws ConnectionException, SQLException {
		if (fDriver == null || fDriver.trim().isEmpty())
			throw new InvalidConnectionParameterException("JDBC driver not specified");
		if (fConnectionString == null || fConnectionString.trim().isEmpty())
			throw new InvalidConnectionParameterException("JDBC connection string not specified");
		File jar = new File(fDriverJar);
		if (!jar.isFile())
			jar = new File(FileSystem.get().getExtLibDir(), fDriverJar);
		if (!jar.isFile())
			throw new InvalidConnectionParameterException("JDBC driver jar not found: " + fDriverJar);
		Driver driver;
		try {
			ClassLoader loader = getLoader(jar);
			driver = (Driver) Class.forName(fDriver, true, loader).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | MalformedURLException | ClassCastException e) {
			throw new InvalidConnectionParameterException("Unable to load JDBC driver " + fDriver + " from " + jar + ": " + e.getMessage());
		}
		fConnection = driver.connect(fConnectionString, fProps);
		if (fConnection == null)
			throw new InvalidConnectionParameterException("Driver " + fDriver + " does not accept " + fConnectionString);
		return fConnection;
	}

	private static synchronized ClassLoader getLoader(File jar) throws MalformedURLException {
		String key = jar.getAbsolutePath();
		ClassLoader loader = fLoaders.get(key);
		if (loader == null) {
			loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, DynamicJDBCConnection.class.getClassLoader());
			fLoaders.put(key, loader);
		}
		return loader;
	}
}
