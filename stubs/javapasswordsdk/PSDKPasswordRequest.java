/*
 * Stand-in for the password-vault vendor SDK: the parameters of one password request.
 */
package javapasswordsdk;

import javapasswordsdk.exceptions.PSDKException;

public class PSDKPasswordRequest {

	private String fAppID;
	private String fConnectionTimeout;
	private PasswordQueryFormat fQueryFormat = PasswordQueryFormat.EXACT;
	private String fQuery;

	public void setAppID(String appID) throws PSDKException {
		fAppID = appID;
	}

	public void setConnectionTimeout(String timeout) throws PSDKException {
		fConnectionTimeout = timeout;
	}

	public void setQueryFormat(PasswordQueryFormat format) throws PSDKException {
		fQueryFormat = format;
	}

	public void setQuery(String query) throws PSDKException {
		fQuery = query;
	}

	public String getAppID() {
		return fAppID;
	}

	public String getConnectionTimeout() {
		return fConnectionTimeout;
	}

	public PasswordQueryFormat getQueryFormat() {
		return fQueryFormat;
	}

	public String getQuery() {
		return fQuery;
	}
}
