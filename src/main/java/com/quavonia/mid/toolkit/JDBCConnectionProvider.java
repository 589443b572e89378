/*
 * Opens JDBC connections for a JDBCConnectionFactoryKey (jdbc_driver, connection_string, optional
 * jdbc_driver_jar and connection_timeout in seconds), trying the JDBC credentials the provider
 * offers for the key's target. A rejected login (SQL state class 28) is an authentication
 * failure; any other SQL error is an I/O failure.
 */
package com.quavonia.mid.toolkit;

import com.glide.util.StringUtil;
import com.quavonia.mid.connections.jdbc.DynamicJDBCConnection;
import com.quavonia.mid.connections.jdbc.JDBCConnection;
import com.quavonia.mid.connections.jdbc.JDBCConnectionFactoryKey;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.util.AKeyedConnectionFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;

public class JDBCConnectionProvider extends AKeyedConnectionFactory<JDBCConnectionFactoryKey, ConnectionWrapper<Connection>> {
	private static JDBCConnectionProvider fInstance;

	private JDBCConnectionProvider() {
		super(CredentialsProviderFactory.getCredentialsProvider());
	}

	public static synchronized JDBCConnectionProvider get() {
		if (fInstance == null)
			fInstance = new JDBCConnectionProvider();
		return fInstance;
	}

	@Override
	protected CredentialType[] getCredentialTypes() {
		return new CredentialType[] { CredentialType.JDBC };
	}

	/** Nothing is opened before a credential is at hand. */
	@Override
	protected Closeable getUnauthorizedConnection(JDBCConnectionFactoryKey key) {
		return null;
	}

	@Override
	protected ConnectionWrapper<Connection> getConnection(Closeable unauthorizedConnection, JDBCConnectionFactoryKey key,
			Credential credential) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		String driver = key.get("jdbc_driver");
		String url = key.get("connection_string");
		String jar = key.get("jdbc_driver_jar");
		JDBCConnection conn;
		if (StringUtil.notNil(jar)) {
			conn = new DynamicJDBCConnection(driver, jar, url);
		} else {
			long timeoutMS = -1;
			try {
				timeoutMS = Long.parseLong(key.get("connection_timeout").trim()) * 1000;
			} catch (RuntimeException e) {
				// no or no numeric timeout
			}
			conn = new JDBCConnection(driver, url, timeoutMS);
		}
		conn.setAuthentication(credential.getUsername(), credential.getPassword());
		try {
			return new ConnectionWrapper<Connection>(conn.establishConnection());
		} catch (SQLException e) {
			if (e.getSQLState() != null && e.getSQLState().startsWith("28"))
				throw new AuthenticationFailedException("JDBC login failed for user " + credential.getUsername() + ": " + e.getMessage());
			throw new AutomationIOException("Cannot connect to " + url + ": " + e.getMessage(), e);
		}
	}
}
