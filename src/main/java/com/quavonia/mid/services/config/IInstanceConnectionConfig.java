/*
 * Read-only settings for connecting to an instance, with optional proxy host, port and
 * credentials.
 */
package com.quavonia.mid.services.config;

public interface IInstanceConnectionConfig {

	public String getURL();
	public String getUserName();
	public String getUserPassword();
	
	public boolean useProxy();
	public String getProxyHost();
	public int getProxyPort();
	public String getProxyUserName();
	public String getProxyPassword();
}
