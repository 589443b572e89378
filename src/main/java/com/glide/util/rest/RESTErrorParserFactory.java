/*
 * Picks the RESTErrorParser for a response Content-Type: JSON bodies hold
 * {"error":{"message":..,"detail":..}}, XML bodies <response><error><message/><detail/></error>.
 * Other content types have no parser (null).
 */
package com.glide.util.rest;

import com.glide.communications.HTTPResponse;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class RESTErrorParserFactory {
	private static final RESTErrorParser JSON = new RESTErrorParser() {
		public String parseErrorMessageFromResponse(HTTPResponse response) {
			try {
				JSONObject error = new JSONObject(response.getBody()).optJSONObject("error");
				return error == null ? null : join(error.optString("message", null), error.optString("detail", null));
			} catch (JSONException e) {
				return null;
			}
		}
	};

	private static final RESTErrorParser XML = new RESTErrorParser() {
		public String parseErrorMessageFromResponse(HTTPResponse response) {
			Document doc = XMLUtil.parseSilently(response.getBody());
			if (doc == null)
				return null;
			return join(XMLUtil.getText(doc, "//error/message"), XMLUtil.getText(doc, "//error/detail"));
		}
	};

	public static RESTErrorParser getRESTErrorParser(String contentType) {
		if (contentType == null)
			return null;
		String type = contentType.toLowerCase();
		if (type.contains("json"))
			return JSON;
		if (type.contains("xml"))
			return XML;
		return null;
	}

	private static String join(String message, String detail) {
		if (StringUtil.nil(message))
			return StringUtil.nil(detail) ? null : detail;
		return StringUtil.nil(detail) ? message : message + ": " + detail;
	}
}
