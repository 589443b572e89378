/*
 * Where and how the legacy CIM probe reaches a CIM server over CIM-XML/HTTP: schema, host, port and
 * namespace, credential hints (sys_id, tag), retries, timeouts in milliseconds, the pause between
 * requests and the number of concurrent requests allowed per host (0 = no pause / no limit).
 */
package com.quavonia.mid.probe.cim.wbem;

public class WbemConnectionParameters {

	private static final int DEFAULT_HTTP_PORT = 5988;
	private static final int DEFAULT_HTTPS_PORT = 5989;

	private final String fSchema;
	private final String fHost;
	private final int fPort;
	private final String fNamespace;
	private int fConnectionRetries = 1;
	private int fConnectionTimeout = 10000;
	private int fSocketTimeout = 60000;
	private int fRequestInterval;
	private int fHostConnectionLimit;
	private String fCredentialId;
	private String fCredentialTag;

	/**
	 * Schema "https" selects HTTPS, anything else (including null) HTTP; port 0 means the
	 * schema's well-known WBEM port.
	 */
	public WbemConnectionParameters(String schema, String host, int port, String namespace) {
		fSchema = "https".equalsIgnoreCase(schema) ? "https" : "http";
		fHost = host;
		fPort = port > 0 ? port : ("https".equals(fSchema) ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT);
		fNamespace = namespace;
	}

	/** The CIM-XML endpoint, e.g. https://host:5989/cimom. */
	public String getURL() {
		String host = fHost.indexOf(':') >= 0 && !fHost.startsWith("[") ? "[" + fHost + "]" : fHost;
		return fSchema + "://" + host + ":" + fPort + "/cimom";
	}

	public String getIpAddress() {
		return fHost;
	}

	public int getPort() {
		return fPort;
	}

	public String getNamespace() {
		return fNamespace;
	}

	public int getConnectionRetries() {
		return fConnectionRetries;
	}

	public void setConnectionRetries(int connectionRetries) {
		fConnectionRetries = connectionRetries;
	}

	public int getConnectionTimeout() {
		return fConnectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		fConnectionTimeout = connectionTimeout;
	}

	public int getSocketTimeout() {
		return fSocketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		fSocketTimeout = socketTimeout;
	}

	public int getRequestInterval() {
		return fRequestInterval;
	}

	public void setRequestInterval(int requestInterval) {
		fRequestInterval = requestInterval;
	}

	public int getHostConnectionLimit() {
		return fHostConnectionLimit;
	}

	public void setHostConnectionLimit(int hostConnectionLimit) {
		fHostConnectionLimit = hostConnectionLimit;
	}

	public String getCredentialId() {
		return fCredentialId;
	}

	public void setCredentialId(String credentialId) {
		fCredentialId = credentialId;
	}

	public String getCredentialTag() {
		return fCredentialTag;
	}

	public void setCredentialTag(String credentialTag) {
		fCredentialTag = credentialTag;
	}
}
