/*
 * The result of one HTTPRequest: status, response headers and body bytes, or the transport error
 * that stopped the request (status 0, error code -1). haveError is true for transport errors and
 * statuses of 400 and above. The error code is the status, except for a refused credential: 3 for
 * 401 and 6 for 403, on which callers (WbemQuery) try their next credential.
 */
package com.glide.communications;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HTTPResponse {
	public static final int ERROR_UNAUTHORIZED = 3;
	public static final int ERROR_FORBIDDEN = 6;

	private final int fStatusCode;
	private final HashMap<String, String> fHeaders;
	private final byte[] fBody;
	private final String fErrorMessage;

	public HTTPResponse(int statusCode, HashMap<String, String> headers, byte[] body, String statusText) {
		fStatusCode = statusCode;
		fHeaders = headers == null ? new HashMap<String, String>() : headers;
		fBody = body == null ? new byte[0] : body;
		fErrorMessage = statusCode >= 400 ? statusText : null;
	}

	/** A response for a request that failed before any status arrived. */
	public HTTPResponse(String errorMessage) {
		fStatusCode = 0;
		fHeaders = new HashMap<String, String>();
		fBody = new byte[0];
		fErrorMessage = errorMessage == null ? "Request failed" : errorMessage;
	}

	public int getStatusCode() {
		return fStatusCode;
	}

	public boolean haveError() {
		return fStatusCode == 0 || fStatusCode >= 400;
	}

	public int getErrorCode() {
		if (fStatusCode == 401)
			return ERROR_UNAUTHORIZED;
		if (fStatusCode == 403)
			return ERROR_FORBIDDEN;
		return fStatusCode == 0 ? -1 : (fStatusCode >= 400 ? fStatusCode : 0);
	}

	public String getErrorMessage() {
		return fErrorMessage;
	}

	public Map<String, String> getHeaders() {
		return fHeaders;
	}

	/** Header value by case-insensitive name, or null. */
	public String getHeader(String name) {
		for (Map.Entry<String, String> e : fHeaders.entrySet())
			if (e.getKey().equalsIgnoreCase(name))
				return e.getValue();
		return null;
	}

	public String getBody() {
		Charset cs = StandardCharsets.UTF_8;
		String ct = getHeader("Content-Type");
		int i = ct == null ? -1 : ct.toLowerCase().indexOf("charset=");
		if (i >= 0) {
			try {
				cs = Charset.forName(ct.substring(i + 8).replace("\"", "").split(";")[0].trim());
			} catch (Exception e) {
				// unknown charset: keep UTF-8
			}
		}
		return new String(fBody, cs);
	}

	public InputStream getBodyAsStream() {
		return new ByteArrayInputStream(fBody);
	}
}
