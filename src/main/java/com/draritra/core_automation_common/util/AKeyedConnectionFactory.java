/*
 * Makes authenticated connections for a key by trying the credentials of the factory's types
 * that the provider offers for the key's target: for each credential it opens an unauthenticated
 * connection (getUnauthorizedConnection) and authenticates it (getConnection). The first that
 * works is reported to the iterator as the target's affinity; authentication failures move on to
 * the next credential, other failures end the attempt.
 */
package com.draritra.core_automation_common.util;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

public abstract class AKeyedConnectionFactory<K, V> {
	private static final Logger fLogger = LoggerFactory.getLogger(AKeyedConnectionFactory.class);
	private final ICredentialsProvider fCredentialsProvider;

	protected AKeyedConnectionFactory(ICredentialsProvider credentialsProvider) {
		fCredentialsProvider = credentialsProvider;
	}

	/** Called after credentials were reloaded: pooled connections made with old ones are dropped. */
	public static void onCredentialUpdate() {
		AKeyedConnectionPool.clearAll();
	}

	protected abstract CredentialType[] getCredentialTypes();

	/** @return a connection not yet authenticated, or null when none is needed before a credential */
	protected abstract Closeable getUnauthorizedConnection(K key)
			throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException;

	protected abstract V getConnection(Closeable unauthorizedConnection, K key, Credential credential)
			throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException;

	/** Target whose credential affinity is used; keys other than AConnectionPoolKey have none. */
	protected String getAffinity(K key) {
		return key instanceof AConnectionPoolKey ? ((AConnectionPoolKey) key).getTarget() : null;
	}

	protected String getCredentialId(K key) {
		return key instanceof AConnectionPoolKey ? ((AConnectionPoolKey) key).getCredentialId() : null;
	}

	protected String getCredentialTag(K key) {
		return key instanceof AConnectionPoolKey ? ((AConnectionPoolKey) key).getCredentialTag() : null;
	}

	public V getConnection(K key)
			throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		return getConnection(key, fCredentialsProvider);
	}

	public V getConnection(K key, ICredentialsProvider provider)
			throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		ICredentialsIterator it = provider.iterator(getCredentialTypes(), getAffinity(key), getCredentialId(key),
				getCredentialTag(key));
		AutomationAuthenticationException failure = null;
		while (it.hasNext()) {
			Credential credential = it.next();
			Closeable unauthorized = getUnauthorizedConnection(key);
			try {
				V connection = getConnection(unauthorized, key, credential);
				it.worked(null);
				return connection;
			} catch (AutomationAuthenticationException e) {
				debug("Credential %s failed for %s: %s", credential.getName(), key, e.getMessage());
				failure = e;
				close(unauthorized);
			} catch (AutomationIOException | CommandException | UnknownException | RuntimeException e) {
				close(unauthorized);
				throw e;
			}
		}
		if (failure != null)
			throw failure;
		throw new AuthenticationFailedException(
				"No valid credential found for type " + Arrays.toString(getCredentialTypes()) + " and " + key);
	}

	private static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException | RuntimeException e) {
			fLogger.debug("Closing an unused connection failed: %s", e.getMessage());
		}
	}

	protected void debug(String message, Object... args) {
		fLogger.debug(message, args);
	}
}
