/*
 * Reads the error message out of an instance REST response body of one content type.
 */
package com.glide.util.rest;

import com.glide.communications.HTTPResponse;

public interface RESTErrorParser {
	/** The error message (with its detail, when given) or null when the body carries none. */
	String parseErrorMessageFromResponse(HTTPResponse response);
}
