/*
 * Header names and content types shared by the HTTP client classes and HTTP probes.
 */
package com.glide.communications;

public interface IHTTPConstants {
	String CONTENT_TYPE = "Content-Type";
	String CONTENT_TYPE_XML = "text/xml; charset=UTF-8";
	String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded; charset=UTF-8";
	String USER_AGENT = "User-Agent";
}
