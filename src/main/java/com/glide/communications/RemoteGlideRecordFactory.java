/*
 * Makes RemoteGlideRecords for one instance URL and holds what they share: basic-auth
 * credentials, proxy, extra headers (e.g. X-Client), the show-queries flag and one cookie state.
 * The most recently built factory with credentials is also the default for records built directly
 * with new RemoteGlideRecord(url, table).
 */
package com.glide.communications;

import com.glide.util.IGlideRecord;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpState;

public class RemoteGlideRecordFactory implements IGlideRecordFactory {
	private static volatile RemoteGlideRecordFactory sDefault;

	private final String fURL;
	private final String fUser;
	private final String fPassword;
	private String fProxyHost;
	private int fProxyPort;
	private String fProxyUser;
	private String fProxyPassword;
	private boolean fShowQueries;
	private final Map<String, String> fHeaders = new LinkedHashMap<String, String>();
	private final HttpState fState = new HttpState();

	public RemoteGlideRecordFactory(String url) {
		this(url, null, null);
	}

	public RemoteGlideRecordFactory(String url, String user, String password) {
		fURL = url;
		fUser = user;
		fPassword = password;
		if (user != null && user.length() > 0)
			sDefault = this;
	}

	static RemoteGlideRecordFactory getDefault() {
		return sDefault;
	}

	public IGlideRecord newGlideRecord(String tableName) {
		RemoteGlideRecord result = newRemoteGlideRecord(fURL, tableName);
		result.setFactory(this);
		return result;
	}

	protected RemoteGlideRecord newRemoteGlideRecord(String url, String tableName) {
		return new RemoteGlideRecord(url, tableName);
	}

	public HttpState getHttpState() {
		return fState;
	}

	/** The port is given as text; a blank or invalid port means 80. */
	public void setupProxy(String host, String port, String user, String password) {
		fProxyHost = host;
		try {
			fProxyPort = Integer.parseInt(port.trim());
		} catch (RuntimeException e) {
			fProxyPort = 80;
		}
		fProxyUser = user;
		fProxyPassword = password;
	}

	public void setShowQueries(boolean show) {
		fShowQueries = show;
	}

	boolean isShowQueries() {
		return fShowQueries;
	}

	public void setHeader(String name, String value) {
		fHeaders.put(name, value);
	}

	/** Gives a client this factory's credentials, proxy, headers and cookie state. */
	void configure(HTTPClient client) {
		if (fUser != null && fUser.length() > 0)
			client.setBasicAuth(fUser, fPassword);
		if (fProxyHost != null && fProxyHost.length() > 0) {
			client.setupProxy(fProxyHost, fProxyPort);
			client.setupProxyUsernamePassword(fProxyUser, fProxyPassword);
		}
		for (Map.Entry<String, String> h : fHeaders.entrySet())
			client.addHeader(h.getKey(), h.getValue());
		client.setState(fState);
	}
}
