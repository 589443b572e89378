/*
 * One HTTP request to a URL: query parameters, content type, headers and body are set first, then
 * get, post or put sends it and returns an HTTPResponse. A transport failure gives a response with
 * haveError() true and the exception text as message, and is also kept as this client's error.
 */
package com.glide.communications;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;

public class HTTPRequest extends HTTPClient implements IHTTPConstants {
	protected String fURL;
	protected String fContentType = CONTENT_TYPE_FORM;
	private final Map<String, String> fParameters = new LinkedHashMap<String, String>();
	private boolean fChunked;
	private long fContentLength = -1;

	public HTTPRequest(String url) {
		fURL = url;
	}

	public HTTPRequest(URL url) {
		this(url.toString());
	}

	public void setContentType(String contentType) {
		fContentType = contentType;
	}

	/** Adds a query parameter; the value is sent as given (callers encode where needed). */
	public void addParameter(String name, String value) {
		fParameters.put(name, value);
	}

	public void enableContentChunked() {
		fChunked = true;
	}

	public void setContentLength(long length) {
		fContentLength = length;
	}

	/** The URL with the query parameters added so far. */
	public String getURL() {
		if (fParameters.isEmpty())
			return fURL;
		StringBuilder sb = new StringBuilder(fURL).append(fURL.indexOf('?') < 0 ? '?' : '&');
		boolean first = true;
		for (Map.Entry<String, String> p : fParameters.entrySet()) {
			if (!first)
				sb.append('&');
			first = false;
			sb.append(encode(p.getKey())).append('=').append(p.getValue() == null ? "" : p.getValue());
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public HTTPResponse get() {
		return send(new GetMethod(getURL()));
	}

	public HTTPResponse post(String content) {
		PostMethod m = new PostMethod(getURL());
		try {
			m.setRequestEntity(new StringRequestEntity(content == null ? "" : content, fContentType, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return new HTTPResponse(e.getMessage());
		}
		return send(m);
	}

	public HTTPResponse post(InputStream content) {
		return sendStream(new PostMethod(getURL()), content);
	}

	public HTTPResponse put(InputStream content) {
		return sendStream(new PutMethod(getURL()), content);
	}

	private HTTPResponse sendStream(EntityEnclosingMethod m, InputStream content) {
		long length = fChunked ? InputStreamRequestEntity.CONTENT_LENGTH_AUTO : fContentLength;
		m.setContentChunked(fChunked);
		m.setRequestEntity(new InputStreamRequestEntity(content, length, fContentType));
		return send(m);
	}

	protected HTTPResponse send(HttpMethod method) {
		if (!(method instanceof GetMethod))
			method.setRequestHeader(CONTENT_TYPE, fContentType);
		try {
			int status = executeMethod(method);
			HTTPResponse response = new HTTPResponse(status, getResponseHeaders(method), readBody(method),
					method.getStatusText());
			setError(status >= 400 ? status : 0, status + " " + method.getStatusText());
			return response;
		} catch (IOException e) {
			setHTTPStatus(0);
			setError(-1, e.getMessage());
			return new HTTPResponse(e.getMessage());
		} finally {
			method.releaseConnection();
		}
	}

	protected static HashMap<String, String> getResponseHeaders(HttpMethod method) {
		HashMap<String, String> headers = new HashMap<String, String>();
		for (Header h : method.getResponseHeaders())
			headers.put(h.getName(), h.getValue());
		return headers;
	}

	private static byte[] readBody(HttpMethod method) throws IOException {
		InputStream in = method.getResponseBodyAsStream();
		if (in == null)
			return new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copy(in, out);
		return out.toByteArray();
	}
}
