/*
 * Sends SOAP requests to an instance endpoint at the instance URL plus the given URI and a "?SOAP"
 * query, with the primary instance's proxy and, unless anonymous, its basic-auth credentials.
 * request() turns a map of arguments into typed child elements, and postHelper wraps them in an
 * envelope whose body is m:execute before posting and returning the parsed response document.
 * sendHTTPRequest is a separate path that sends any prepared HttpMethod and records the status as
 * an error message. The remaining public methods are thin accessors over the inherited client's
 * status and error state.
 */
package com.glide.util;

import com.glide.communications.InternalSoapClient;
import com.quavonia.mid.Instance;
import com.quavonia.mid.services.Instances;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.w3c.dom.Document;

/**
 * This is instance SOAP client
 */
public class InstanceSOAPClient extends InternalSoapClient {
	private static final Logger fLogger = LoggerFactory.getLogger(InstanceSOAPClient.class);
	
	public InstanceSOAPClient(final Instance instance,
			final String uri,
			final boolean anonymous) {
		// The ?SOAP query is always appended, so the uri argument must not carry its own query
		// string.
		super(new StringBuilder(instance.getURL()).append(uri).append("?SOAP").toString());

		// Anonymous clients still go through the primary instance's proxy settings; they only skip
		// basic auth.
		if (anonymous) {
			Instances.get().getPrimaryInstance().setupHTTPClientProxy(this);
		} else {
			setBasicAuth(
				Instances.get().getPrimaryInstance().getUserName(),
				Instances.get().getPrimaryInstance().getUserPassword());
			Instances.get().getPrimaryInstance().setupHTTPClientProxy(this);
		}
	}

	public InstanceSOAPClient(final Instance instance,
			final String uri) {
		this(instance, uri, false);
	}
	
	@SuppressWarnings("rawtypes")
	public Document request(final Map args)
	{	   	
		final StringBuilder allParams = new StringBuilder();
		@SuppressWarnings("unchecked")
		final Iterator<String> it = args.keySet().iterator();
		while ( it.hasNext() ) {
            final String name = it.next();
            final String value = ( args.get(name) != null ) ? args.get(name).toString() : "";
            allParams.append("<");
            allParams.append(name);
            allParams.append(" xsi:type=\"xsd:string\">");
            allParams.append(XMLUtil.escapeText(value));
            allParams.append("</");
            allParams.append(name);
            allParams.append(">");
        }
        return postHelper(allParams.toString());
	}
	
    /**
     * Wraps the parameter elements inside SOAP-ENV:Body/m:execute, declaring the encoding, schema
     * and service namespaces that those elements rely on.
     */
    private Document postHelper(final String requestSpec) {
        final StringBuilder sb = new StringBuilder();
        sb.append("<SOAP-ENV:Envelope xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
        sb.append("xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" ");
        sb.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        sb.append("xmlns:tns=\"http://www.service-now.com/GetMIDInfo\" xmlns:m=\"http://www.service-now.com\" ");
        sb.append("xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"  ");
        sb.append("SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
        sb.append("<SOAP-ENV:Body><m:execute>");
        sb.append(requestSpec);
        sb.append("</m:execute></SOAP-ENV:Body></SOAP-ENV:Envelope>");
        // On a non-200 status the full request and response are logged, but the response document
        // is still returned, so callers must check the status or error state themselves.
        if (postRequest(sb.toString()) != HttpStatus.SC_OK) {
        	logError(String.format("SOAP Request: %s", sb.toString()));
        	logError(String.format("SOAP Response: Status code=%s, Response body=%s", getHTTPStatus(), fResponseXML));
        }
        return getResponseDocument();
    }
    
    /**
     * The message names the primary instance user when the status is 401 and otherwise reads
     * "Response code" plus the status; setError is called with the status on every call, whatever
     * it is.
     */
    public String sendHTTPRequest(final HttpMethod method) {
    	sendRequest(method);
    	final String errorMsg = getHTTPStatus() == HttpStatus.SC_UNAUTHORIZED ? "User "
				+ Instances.get().getPrimaryInstance().getUserName() + " NOT authenticated"
				: "Response code " + getHTTPStatus();
		setError(getHTTPStatus(),errorMsg);
        return fResponseXML;
    }
    
    
    public boolean isError() {
    	return hasError();
    }

    public int getResponseCode() {
    	return getHTTPStatus();
    }

    public String getErrorMsg() {
    	return getErrorMessage();
    }
    
    private void logError(final String msg) {
    	fLogger.error(msg);
    }

}
