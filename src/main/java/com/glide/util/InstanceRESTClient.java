/*
 * Makes authenticated or anonymous HTTP requests to the instance REST API, with JSON as the
 * default content type and accepted type. Public callers name a namespace, id and resource; the
 * constructor chain turns these into the path api/namespace/id/resource under the primary instance
 * URL and sets up proxy and credentials. get() sends the request and keeps the response, and
 * haveError, getErrorMessage and getResponseBody read that stored response, so they only describe
 * a request after get() has been called.
 */
package com.glide.util;

import com.glide.communications.HTTPRequest;
import com.glide.communications.HTTPResponse;
import com.glide.util.rest.RESTErrorParser;
import com.glide.util.rest.RESTErrorParserFactory;
import com.quavonia.mid.Instance;
import com.quavonia.mid.services.Instances;

/**
 * This is instance REST client.
 */
public class InstanceRESTClient extends HTTPRequest {
	private static final String ACCEPT = "accept";
	private static final String DEFAULT_CONTENT_TYPE = "application/json";
	private static final String DEFAULT_ACCEPT = DEFAULT_CONTENT_TYPE;
	private static final String API_PREFIX = "api";
	
	private String 				fAccept;
	private HTTPResponse		fResponse;
	
	private InstanceRESTClient(final Instance instance,
			final String uri,
			final boolean anonymous) {
		// The URI is appended to the instance URL with no separator added between them.
		super(new StringBuilder(instance.getURL()).append(uri).toString());

		// Both branches configure the proxy; only the non-anonymous one adds basic auth, and the
		// credentials and proxy always come from the primary instance, even when another instance
		// supplied the URL.
		if (anonymous) {
			Instances.get().getPrimaryInstance().setupHTTPClientProxy(this);
		} else {
			setBasicAuth(
				Instances.get().getPrimaryInstance().getUserName(),
				Instances.get().getPrimaryInstance().getUserPassword());
			Instances.get().getPrimaryInstance().setupHTTPClientProxy(this);
		}
		fAccept = DEFAULT_ACCEPT;
		fContentType = DEFAULT_CONTENT_TYPE;
	}

	private InstanceRESTClient(final Instance instance,
			final String uri) {
		this(instance, uri, false);
	}
	
	public InstanceRESTClient(final String namespace,
			final String id,
			final String resource) {
		this(Instances.get().getPrimaryInstance(), namespace, id, resource);
	}
	
	private InstanceRESTClient(final Instance instance,
			final String namespace,
			final String id,
			final String resource) {
		// For example, namespace "a", id "b" and resource "c" give the path "api/a/b/c".
		this(instance, String.format("%s/%s/%s/%s", API_PREFIX, namespace, id, resource));
	}
	
	public void setAccept(final String accept) {
		fAccept = accept;
	}
	
	@Override
	public HTTPResponse get() {
		// The Accept header is added on every call, using whatever setAccept last stored.
		addHeader(ACCEPT, fAccept);
		fResponse =  super.get();
		return fResponse;
	}
	
	public boolean haveError() {
		// A missing response, such as before get() runs, counts as an error.
		return fResponse == null || fResponse.haveError();
	}
	
	public String getErrorMessage() {
		if (fResponse == null) {
			return "Failed to get HTTP Response";
		}
		// The error format is chosen from the response Content-Type; when no parser matches it,
		// this method returns null instead of a message.
		final RESTErrorParser parser = RESTErrorParserFactory.getRESTErrorParser(fResponse.getHeader("Content-Type"));
		if (parser == null) {
			return null;
		}
		return parser.parseErrorMessageFromResponse(fResponse);
	}
	
	public String getResponseBody() {
		return fResponse == null ? null : fResponse.getBody();
	}
}
