/*
 * Builds authenticated connections to a storage controller through the NaServer SDK, for a pooled
 * key whose configuration holds a "host" parameter. getConnection creates one NaServer and probes
 * it over HTTPS first; it tries HTTP only if that probe fails. Each probe sets the transport, the
 * default port and the basic-auth user, then sends a system-get-version request. When a probe
 * passes, the code also reads the ONTAPI version and applies it to the server before wrapping it.
 * Every private helper works on the shared fNetAppServer field, which each getConnection call
 * replaces, so the helpers must run after that assignment.
 */
package com.draritra.sw.providers.netapp;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.automation_common.integration.exceptions.AuthenticationFailedException;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.ConfigParameters;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.util.AKeyedConnectionFactory;
import com.draritra.core_automation_common.util.ConnectionWrapper;
import com.draritra.sw.exception.ExceptionCode;

import java.io.Closeable;
import java.net.UnknownHostException;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

public class NetAppConnectionFactory extends AKeyedConnectionFactory<NetAppConnectionPoolKey, ConnectionWrapper<NaServer>>{
	
	/**
	 * Credentials for each key are looked up through the given provider.
	 */
	public NetAppConnectionFactory(ICredentialsProvider credentialsProvider) {
		super(credentialsProvider);
	}
	
	/**
	 * Falls back to the provider returned by CredentialsProviderFactory.
	 */
	public NetAppConnectionFactory() {
		super(CredentialsProviderFactory.getCredentialsProvider());
	}
	
	private static final int DEFAULT_HTTPS_PORT = 443;
	private static final int DEFAULT_HTTP_PORT = 80;
	/**
	 * The server being configured and probed. It is set at the start of each getConnection call
	 * and read by every private helper below.
	 */
	private NaServer fNetAppServer;
	
	private enum TransportType {HTTP, HTTPS}

	@Override
	protected Closeable getUnauthorizedConnection(NetAppConnectionPoolKey key) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		// There is no pre-authorization step here, so getConnection receives null for
		// unauthorizedConnection and does not use it.
		return null;
	}

	protected CredentialType[] getCredentialTypes() {
		// Only basic-auth credentials are offered, because the probe logs in with a plain username
		// and password.
		return new CredentialType[] { CredentialType.BASIC_AUTH };
	}

	@Override
	protected ConnectionWrapper<NaServer> getConnection(Closeable unauthorizedConnection, NetAppConnectionPoolKey key,
			final Credential credential) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		String hostIP;
		try {
			hostIP =key.getConfigParameters().getParameter("host");
			// One server object serves both attempts, so the HTTP probe overwrites the transport,
			// port and user that the HTTPS probe set.
			fNetAppServer = new NaServer(hostIP);
			// try HTTPS first, then fall back to HTTP
			if (doesCredentialWorkUsingTransportProtocol(credential, NaServer.TRANSPORT_TYPE_HTTPS) ||  
					doesCredentialWorkUsingTransportProtocol(credential, NaServer.TRANSPORT_TYPE_HTTP)) {
				// Reached only after a passing probe; the server keeps the transport, port and
				// user from that probe.
				return new ConnectionWrapper<NaServer>(fNetAppServer);
			}
		} catch (UnknownHostException e) {
			// An unresolvable host is only logged, then reported through the same exception as
			// rejected credentials.
			debug(e.getMessage());
		}
		// Thrown both when both transports fail and when the host is unknown, so callers cannot
		// tell these cases apart.
		throw new AuthenticationFailedException(ExceptionCode.CONNECTIVITY_OR_CREDENTIALS_FAILURE.getMessage());
	}
	
	private boolean doesCredentialWorkUsingTransportProtocol(Credential credential, int transportTypeId) {
		TransportType transportType;
		// Transport and port are set before the user and the probe, so the request goes out over
		// the protocol being tested; e.g. TRANSPORT_TYPE_HTTPS leads to port 443.
		fNetAppServer.setTransportType(transportTypeId);
		transportType = getTransportTypeById(transportTypeId);
		setPortByTrasportProtocol(transportType);
		fNetAppServer.setAdminUser(credential.getUsername(), credential.getPassword());
		if (isConnectedWithCredentials(credential)) {
			return true;
		}
		return false;
	}

	private void setPortByTrasportProtocol(TransportType transportType) {
		if (transportType.equals(TransportType.HTTPS)) {
			fNetAppServer.setPort(DEFAULT_HTTPS_PORT);
		} else {
			fNetAppServer.setPort(DEFAULT_HTTP_PORT);
		}
	}

	private boolean isConnectedWithCredentials(final Credential credentialsTested) {
		NaElement element = new NaElement("system-get-version");
		NaElement result = null;
		try {
			result = fNetAppServer.invokeElem(element);
			// A reply whose status attribute is not "passed" fails the probe without throwing.
			if (!didOperationSucceed(result)) {
				return false;
			}
			// The version lookup runs only after a passing probe, and its own errors are caught
			// inside it, so they never fail the connection.
			fetchAndSetApiVersion();
		} 
		catch (Exception e) {
			// Any exception, including network and login errors, becomes false so the caller can
			// move on to the next transport; the log reads the transport back from the server.
			debug("Can't connect to the device with the following credentials: %1s, using %s", credentialsTested.getName(),
					getTransportTypeById(fNetAppServer.getTransportType()).toString());
			return false;
		}
		return true;
	}
	
	private boolean didOperationSucceed(NaElement commandOutput) {
		return commandOutput.getAttr("status").equals("passed");
	}

	private TransportType getTransportTypeById(int transportType) {
		// Any id other than the HTTPS constant maps to HTTP.
		if (NaServer.TRANSPORT_TYPE_HTTPS == transportType) {
			return TransportType.HTTPS;
		} else {
			return TransportType.HTTP;
		}
	}
	
	private void fetchAndSetApiVersion() {
		NaElement element = new NaElement("system-get-ontapi-version");
		NaElement result = null;
		try {
			result = fNetAppServer.invokeElem(element);
			// Both version parts must parse as integers; a parse failure is caught and logged, and
			// the server's API version is left as it was.
			if (didOperationSucceed(result)) {
				setApiVersion(Integer.parseInt(result.getChildContent("major-version")), 
						Integer.parseInt(result.getChildContent("minor-version")));
			} 
		} catch (Exception e) {
			debug(e.getMessage());
		} 
	}

	private void setApiVersion(int majorVersion, int minorVersion) {
		fNetAppServer.setApiVersion(majorVersion, minorVersion);
	}
	
	
	/**
	 * Wrapper to the keyed getConnection for a plain IP address
	 * @return an NA SDK object capable of commanding the requested IP
	 */
	public NaServer getConnection(String ip) throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
		// Builds a key whose configuration holds only "host", the one parameter the keyed
		// getConnection reads.
		ConfigParameters configParameters = new ConfigParameters();
		configParameters.put("host", ip);
		NetAppConnectionPoolKey netAppConnectionPoolKey = new NetAppConnectionPoolKey(configParameters, 0);
		// Goes through the inherited keyed getConnection, then unwraps the NaServer from the
		// returned wrapper.
		return getConnection(netAppConnectionPoolKey).getConnection();  
		}
}
