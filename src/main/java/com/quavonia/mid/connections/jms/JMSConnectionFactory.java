/*
 * Opens JMS sessions for a JMSSessionPoolKey: for each JMS credential in turn a JMSConnection is
 * established through JMSConnectionProvider, and a session is created on it.
 */
package com.quavonia.mid.connections.jms;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.InvalidConnectionParameterException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.core_automation_common.util.AKeyedConnectionFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import java.io.Closeable;

import javax.jms.JMSException;

public class JMSConnectionFactory extends AKeyedConnectionFactory<JMSSessionPoolKey, ConnectionWrapper<JMSSession>> {
	private final JMSConnectionProvider fConnectionProvider;

	public JMSConnectionFactory(ICredentialsProvider credsProvider) {
		super(credsProvider);
		fConnectionProvider = new JMSConnectionProvider(credsProvider);
	}

	@Override
	protected CredentialType[] getCredentialTypes() {
		return fConnectionProvider.getCredentialTypes();
	}

	@Override
	protected Closeable getUnauthorizedConnection(JMSSessionPoolKey key) {
		return null;
	}

	@Override
	protected ConnectionWrapper<JMSSession> getConnection(Closeable unauthorizedConnection, JMSSessionPoolKey key,
			Credential credential) throws AutomationIOException, AutomationAuthenticationException, UnknownException {
		JMSConnection connection = fConnectionProvider.getConnection(null, key, credential);
		try {
			return new ConnectionWrapper<JMSSession>(new JMSSession(connection));
		} catch (JMSException e) {
			connection.setError(e);
			connection.kill();
			throw new InvalidConnectionParameterException("Unable to open JMS session: " + e.getMessage());
		}
	}
}
