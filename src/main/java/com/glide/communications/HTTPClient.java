/*
 * Base HTTP client on commons-httpclient 3 over the shared pooled connection manager. Holds basic
 * auth, proxy settings, extra request headers, timeouts, the cookie state and the status and error
 * of the last request; executeMethod applies all of them to a prepared method and runs it.
 */
package com.glide.communications;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

public class HTTPClient {
	private String fUser;
	private String fPassword;
	private String fProxyHost;
	private int fProxyPort;
	private String fProxyUser;
	private String fProxyPassword;
	private int fSocketTimeout = 120000;
	private int fConnectTimeout = 30000;
	private HttpState fState = new HttpState();
	protected final Map<String, String> fHeaders = new LinkedHashMap<String, String>();

	private int fHTTPStatus;
	private int fError;
	private String fErrorMessage;

	public void setBasicAuth(String user, String password) {
		fUser = user;
		fPassword = password;
	}

	public void setupProxy(String host, int port) {
		fProxyHost = host;
		fProxyPort = port;
	}

	public void setupProxyUsernamePassword(String user, String password) {
		fProxyUser = user;
		fProxyPassword = password;
	}

	public void addHeader(String name, String value) {
		fHeaders.put(name, value);
	}

	public void setHttpTimeout(int socketTimeoutMs, int connectionTimeoutMs) {
		fSocketTimeout = socketTimeoutMs;
		fConnectTimeout = connectionTimeoutMs;
	}

	public HttpState getState() {
		return fState;
	}

	public void setState(HttpState state) {
		fState = state == null ? new HttpState() : state;
	}

	/**
	 * Runs the method with this client's auth, proxy, headers and cookie state, records the status
	 * and returns it. Transport failures are thrown.
	 */
	public int executeMethod(HttpMethod method) throws IOException {
		HttpClient client = new HttpClient(HTTPConnectionManager.getInstance().getManager());
		client.getParams().setSoTimeout(fSocketTimeout);
		client.getParams().setConnectionManagerTimeout(fConnectTimeout);
		client.getHttpConnectionManager().getParams().setConnectionTimeout(fConnectTimeout);
		if (fProxyHost != null && fProxyHost.length() > 0) {
			client.getHostConfiguration().setProxy(fProxyHost, fProxyPort > 0 ? fProxyPort : 80);
			if (fProxyUser != null && fProxyUser.length() > 0)
				fState.setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(fProxyUser, fProxyPassword));
		}
		if (fUser != null && fUser.length() > 0) {
			fState.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(fUser, fPassword == null ? "" : fPassword));
			client.getParams().setAuthenticationPreemptive(true);
			method.setDoAuthentication(true);
		}
		for (Map.Entry<String, String> h : fHeaders.entrySet())
			method.setRequestHeader(h.getKey(), h.getValue());
		client.setState(fState);
		fHTTPStatus = client.executeMethod(method);
		return fHTTPStatus;
	}

	public int getHTTPStatus() {
		return fHTTPStatus;
	}

	protected void setHTTPStatus(int status) {
		fHTTPStatus = status;
	}

	/** Records an error; a code of 0 or 200 clears it. */
	public void setError(int code, String message) {
		fError = code == 200 ? 0 : code;
		fErrorMessage = fError == 0 ? null : message;
	}

	protected void clearError() {
		setError(0, null);
	}

	public boolean hasError() {
		return fError != 0;
	}

	public boolean haveError() {
		return hasError();
	}

	public int getError() {
		return fError;
	}

	public String getErrorMessage() {
		return fErrorMessage;
	}

	public String getLastError() {
		return fErrorMessage == null ? "" : fErrorMessage;
	}
}
