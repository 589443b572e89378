/*
 * Downloads a URL with GET into an HTTPFileWriter. downloadUrl returns the response (headers and
 * status, no body) on status 200 and null otherwise, leaving the status or exception text as the
 * error (getError, getLastError).
 */
package com.glide.communications;

import com.glide.io.HTTPFileWriter;

import java.io.IOException;

import org.apache.commons.httpclient.methods.GetMethod;

public class HTTPDownloader extends HTTPRequest {
	private final HTTPFileWriter fWriter;

	public HTTPDownloader(String url, HTTPFileWriter writer) {
		super(url);
		fWriter = writer;
	}

	public boolean download() {
		return downloadUrl() != null;
	}

	public HTTPResponse downloadUrl() {
		GetMethod method = new GetMethod(getURL());
		try {
			int status = executeMethod(method);
			if (status != 200) {
				setError(status, "HTTP " + status + " " + method.getStatusText() + " downloading " + fURL);
				return null;
			}
			fWriter.write(method.getResponseBodyAsStream());
			clearError();
			return new HTTPResponse(status, getResponseHeaders(method), null, method.getStatusText());
		} catch (IOException e) {
			setError(-1, e.getMessage());
			return null;
		} finally {
			method.releaseConnection();
		}
	}
}
