/*
 * Builds authenticated JMS connections for a keyed connection factory. For each key it creates a
 * JNDI InitialContext from the key's environment parameters, wraps it in a JMSConnection, applies
 * the credential's user name and password, and opens the connection before returning it. No
 * connection exists before authentication, so getUnauthorizedConnection returns null and
 * getConnection never reads that argument. JMS is the single credential type offered.
 */
package com.quavonia.mid.connections.jms;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.InvalidConnectionParameterException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.AKeyedConnectionFactory;

import java.io.Closeable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JMSConnectionProvider extends AKeyedConnectionFactory<JMSConnectionFactoryKey, JMSConnection> {
	private static final CredentialType[] CRED_TYPES = new CredentialType[] { CredentialType.JMS };
	private final static Logger fLogger = LoggerFactory.getLogger(JMSConnectionProvider.class);

	public JMSConnectionProvider(ICredentialsProvider credsProvider) {
		super(credsProvider);
	}

	@Override
	protected Closeable getUnauthorizedConnection(JMSConnectionFactoryKey key) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		// No pre-authentication step is needed, since getConnection builds everything it needs
		// from the key and the credential.
		return null;
	}

	protected CredentialType[] getCredentialTypes() {
		return CRED_TYPES;
	}

	@Override
	protected JMSConnection getConnection(Closeable unauthorizedConnection, JMSConnectionFactoryKey key, Credential credential) throws AutomationIOException, AutomationAuthenticationException, UnknownException {
		InitialContext initialContext = null;
		try {
			// The environment holds the context factory class, provider URL, allowed factory names
			// and any queue or topic mapping built by JMSConnectionFactoryKey.
			initialContext = new InitialContext(key.getEnvParams());
		} catch (NamingException e) {
			fLogger.warn(e);
			debug(e.getMessage());
			// A naming failure is reported as an invalid connection parameter whose message
			// carries the whole environment table; the cause itself is only logged.
			throw new InvalidConnectionParameterException("Failed to instantiate InitialContext with given environment parameters: " + key.getEnvParams());
		}

		JMSConnection jmsConnection = new JMSConnection(initialContext);
		// setAuthentication decrypts the password if it can. A null or empty user name leaves both
		// credentials unset.
		jmsConnection.setAuthentication(credential.getUsername(), credential.getPassword());
		// The connection is created from the context's "connectionFactory" entry. A lookup or JMS
		// failure throws InvalidConnectionParameterException out of this method.
		jmsConnection.establishConnection();

		return jmsConnection;
	}
}
