/*
 * Opens an SSH connection to the target in an SSHConfig by trying each matching password or
 * private-key credential in turn on one configured client. create looks up the credentials and
 * builds the client once. For each credential it applies that credential and calls tryConnect; the
 * first success is reported to the credential iterator with the probe sys ID, then wrapped in an
 * SSHConnection attached to the given cache pool. Every failure returns null, and fErrorMsg is set
 * only when no credential matches or the client reports a connection error.
 */
package com.quavonia.mid.probe.ssh;

import com.glide.communications.SSHClient;
import com.glide.communications.SSHClientLogging;
import com.glide.util.StringUtil;
import com.quavonia.mid.connections.AConnection;
import com.quavonia.mid.connections.CachedConnectionType;
import com.quavonia.mid.connections.ConnectionCachePool;
import com.quavonia.mid.connections.IConnectionFactory;
import com.quavonia.mid.connections.SSHConnection;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

/**
 * <pre>
 * Constructs an SSHConnection to wrap an SSHClient obtained from a config
 * obtained on a probe request.
 * 
 * For a given probe IP and Port, connection cache may come into play.
 * </pre>
 */

public class SSHConnectionFactory implements IConnectionFactory {

	private static final Logger fLogger = LoggerFactory.getLogger(SSHConnectionFactory.class);

	private SSHConfig fConfig;
	private String fErrorMsg;
	/**
	 * Value returned by allowed(); the single-argument constructor passes 1.
	 */
	private int fAllowed;

	public SSHConnectionFactory(SSHConfig config, int allowed) {
		fConfig = config;
		fAllowed = allowed;
	}

	public SSHConnectionFactory(SSHConfig config) {
		this(config, 1);
	}

	@Override
	public AConnection create(ConnectionCachePool ccPool) {

		AConnection conn = null;

		// A pool's credential tag takes precedence; with no pool, the config tag is used, which is
		// empty when unset.
		String credentialTag = ccPool != null ? ccPool.getCredentialTag() : fConfig.getCredentialTag();
		ICredentialsIterator credentials = findCredentials(credentialTag);

		// With no candidates at all, a message is recorded and null is returned before any client
		// is built.
		if (!credentials.hasNext()) {
			fErrorMsg = "Unable to find any credentials that met your criteria";
			return null;
		}

		// One client is reused for all credentials, and setCredential overwrites the user name and
		// secret on each round.
		SSHClient client = getSSHClient();
		while (credentials.hasNext()) {

			Credential credential = credentials.next();
			setCredential(client, credential);
			if (client.tryConnect()) {
				// Tells the credential iterator that this credential worked, passing the probe sys
				// ID from the config, which is empty when none was given.
				credentials.worked(fConfig.getProbe());
				conn = new SSHConnection(client, credential);
				break;
			}
			// On a connection error the loop stops instead of trying the remaining credentials,
			// and the client's error text becomes the factory's message.
			if (client.isConnectionError()) {
				fErrorMsg = client.getErrorStr();
				break;
			}

		}

		if ( conn == null ) {
			debug("Failed to create SSH connection for " + fConfig.getIP());
			return null;
		}

		debug("Created " + conn);
		// The pool, which may be null, is attached to the new connection.
		conn.setPool(ccPool);
		return conn;
	}

	/**
	 * Generates a collection of credentials, that can be used for sequential
	 * connection attempts.
	 */
	private ICredentialsIterator findCredentials(String credentialTag) {
		ICredentialsProvider provider = CredentialsProviderFactory.getCredentialsProvider();
		CredentialType[] types = new CredentialType[] { CredentialType.SSH_PASSWORD, CredentialType.SSH_PRIVATE_KEY };

		// Asks the provider for SSH password and private-key credentials matching the target IP
		// string, the configured credential ID and the tag.
		return provider.iterator(types, fConfig.getIP().toString(), fConfig.getCredentialID(), credentialTag);
	}

	/**
	 * Configures a Glide SSH wrapper.  To use this, use provided setup to
	 * establish an ssh session to the configured IP and Port.
	 */
	private SSHClient getSSHClient() {

		SSHClient client = new SSHClientLogging();

		// Connects to the resolved address string rather than the original host name. The client
		// takes the config's wait timeout, port, debug flags, keyboard-interactive choice and
		// socket timeout.
		client.setHostName(fConfig.getIP().getAddressAsString());
		client.setTimeout(fConfig.getWaitMS());
		client.setPort(fConfig.getPort());
		client.setDebug(fConfig.isDebug());
		client.setDebugSsh(fConfig.isDebugSsh());
		client.setDebugSshCount(fConfig.getDebugSshCount());
		client.setKeyboardInteractive(fConfig.isKeyboardInteractive());
		client.setSocketTimeout(fConfig.getSocketTimeout());

		client.setSSHDebugLogger();
		return client;

	}

	/**
	 * Applies username and password/private key from the credential to client.
	 */
	private void setCredential(SSHClient client, Credential credential) {
		debug("Username of the credential: " + credential.getUsername());
		if (credential.getType() == CredentialType.SSH_PASSWORD) {
			client.setUserName(credential.getUsername());
			client.setPassword(credential.getPassword());
			client.setPublicKeyAuth(false);
		} else if (credential.getType() == CredentialType.SSH_PRIVATE_KEY) {
			client.setUserName(credential.getUsername());
			String passPhrase = credential.getPassPhrase();
			// The passphrase and the key are each applied only when non-nil, and public-key auth
			// is switched on only when a key is present.
			if (!StringUtil.nil(passPhrase)) {
				client.setPassPhrase(credential.getPassPhrase());
			}
			if (!StringUtil.nil(credential.getKey())) {
				client.setPrivateKey(credential.getKey());
				client.setPublicKeyAuth(true);
			}
		}
	}

	protected void debug(String msg) {
		// Messages are logged at info level only when either debug flag is on.
		if (fConfig.isDebug() || fConfig.isDebugSsh())
			fLogger.info(msg);
	}

	public String getErrorMsg() {
		return fErrorMsg;
	}

	public SSHConfig getConfig() {
		return fConfig;
	}

	@Override
	public int allowed() {
		return fAllowed;
	}

	@Override
	public CachedConnectionType getType() {
		return CachedConnectionType.SSH;
	}



}
