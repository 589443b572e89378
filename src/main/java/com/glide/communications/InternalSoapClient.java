/*
 * Posts SOAP envelopes to one URL of the instance and keeps the raw response text (fResponseXML)
 * and status. Any status other than 200, or a transport failure, is recorded as the error.
 * getResponseDocument parses the response without namespaces, so callers find elements such as
 * "result" by plain name.
 */
package com.glide.communications;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class InternalSoapClient extends HTTPClient implements IHTTPConstants {
	protected final String fURL;
	protected String fResponseXML;

	public InternalSoapClient(String url) {
		fURL = url;
	}

	/** Posts the envelope and returns the HTTP status (0 when the request failed). */
	public int postRequest(String envelope) {
		PostMethod method = new PostMethod(fURL);
		try {
			method.setRequestEntity(new StringRequestEntity(envelope, CONTENT_TYPE_XML, "UTF-8"));
		} catch (IOException e) {
			setError(-1, e.getMessage());
			return 0;
		}
		method.setRequestHeader("SOAPAction", "\"\"");
		sendRequest(method);
		return getHTTPStatus();
	}

	/** Runs any prepared method, storing its status, its body in fResponseXML and any error. */
	public void sendRequest(HttpMethod method) {
		fResponseXML = null;
		try {
			int status = executeMethod(method);
			InputStream in = method.getResponseBodyAsStream();
			fResponseXML = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
			setError(status, "Response code " + status);
		} catch (IOException e) {
			setHTTPStatus(0);
			setError(-1, e.getMessage());
		} finally {
			method.releaseConnection();
		}
	}

	public String getResponseXML() {
		return fResponseXML;
	}

	/** The parsed response, or null when there is none or it is not XML. */
	public Document getResponseDocument() {
		if (fResponseXML == null || fResponseXML.trim().isEmpty())
			return null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(fResponseXML)));
		} catch (Exception e) {
			if (!hasError())
				setError(-1, "Invalid XML response: " + e.getMessage());
			return null;
		}
	}
}
