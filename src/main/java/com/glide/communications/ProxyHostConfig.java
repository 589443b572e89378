/*
 * Data holder for the proxy host, port and proxy credentials of the instance connection.
 */
package com.glide.communications;

public class ProxyHostConfig {
	private final String fHost;
	private final int fPort;
	private final String fUserName;
	private final String fPassword;

	public ProxyHostConfig(String host, int port, String userName, String password) {
		fHost = host;
		fPort = port;
		fUserName = userName;
		fPassword = password;
	}

	public String getHost() {
		return fHost;
	}

	public int getPort() {
		return fPort;
	}

	public String getUserName() {
		return fUserName;
	}

	public String getPassword() {
		return fPassword;
	}
}
