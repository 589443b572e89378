package com.quavonia.mid.probe;

import com.glide.communications.IHTTPConstants;
import com.glide.util.ICharsetConstants;
import com.glide.util.StringUtil;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.w3c.dom.Element;

public class HTTPProbe extends AProbe implements ICharsetConstants, IHTTPConstants {

	private static final String MESSAGE = "message";
	private static final String JAVA_NET = "java.net.";
	private static final String EXCEPTION = "exception";
	private static final String RESPONSE = "response";
	private static final String SERVER = "server";
	private static final String HEADERS = "headers";
	private static final String BODY = "body";
	private static final String METHOD = "method";

	private static final Logger fLogger = LoggerFactory.getLogger(HTTPProbe.class);

	/**
	 * Socket timeout in milliseconds applied to every client from getClient.
	 */
	private static final int DEFAULT_HTTP_TIMEOUT = 15000;

	public HTTPProbe(Map<String, String> parameters) {
		super(parameters);
	}

	@Override
	public void probe() {
		String ip = getParameter("source"); // for http
		Element r = newResult();
		setCurrent(r);
		String url = getParameter("url");
		String body=getParameter(BODY);
		String method=getParameter(METHOD);
		String headersString=getParameter(HEADERS);
		
		// Missing parameters become empty strings, so the later toLowerCase, split and equals
		// calls never see null.
		body = StringUtil.nil(body)?"":body;
		method = StringUtil.nil(method)?"":method.toLowerCase();
		headersString = StringUtil.nil(headersString)?"":headersString;
		if (StringUtil.nil(url)) {
			HashMap headers = getHeaders(ip);
			// getHeaders(String) lower-cases header names, so a server sending "Server" is still
			// found under "server".
			setAttribute("version", (String) headers.get(SERVER));
			setAttribute("source", ip);
		} else {
			if (method.equals("get_with_headers"))
				getWithHeaders(url,headersString);
			else if (method.equals("put"))
				put(url, headersString, body);
			else if (method.equals("post"))
				post(url, headersString, body);
			else if (method.equals("delete"))
				delete(url, headersString);
			else
				get(url);
		}
		pop();
	}

	private void getWithHeaders(String url, String headers) {
		GetMethod get = new GetMethod(url);
		setRequestHeaders(get, headers);
		processHttpMethod(get);
	}


	private void put(String url, String headers, String body) {
		PutMethod put = new PutMethod(url);
		setRequestHeaders(put, headers);
		setRequestContent(put, body);
		processHttpMethod(put);
	}

	private void post(String url, String headers, String body) {
		PostMethod post = new PostMethod(url);
		setRequestHeaders(post, headers);
		setRequestContent(post, body);
		processHttpMethod(post);
	}

	// Sets content of the request body, intended only for PUT and POST methods (those that allow you to send content to a server)
	private void setRequestContent(EntityEnclosingMethod m,String content) {
		byte[] bytesOut=null;
		try{
			if (content==null) content= "";
			bytesOut =  content.getBytes("UTF-8");
		}catch(Exception e){
			fLogger.error(e);
			return;
		}
		m.setRequestHeader("Content-Length", String.valueOf(bytesOut.length));
		m.setRequestEntity(new ByteArrayRequestEntity(bytesOut));
	}

	private void delete(String url, String headers) {
		DeleteMethod delete = new DeleteMethod(url);
		setRequestHeaders(delete, headers);
		processHttpMethod(delete);
	}

	/**
	 * Unlike get(url), the body is recorded for every status code, not only 200. Failures record
	 * response="exception" plus the exception class and message.
	 */
	private void processHttpMethod(HttpMethodBase method){
		HttpClient client = getClient();
		try {
			int response = client.executeMethod(method);
			setAttribute(RESPONSE, response);
			// set header and output elements
			getResponseHeaders(method);
			createElement("output", getResponseBody(method));
		} catch (Exception e) {
			setAttribute(RESPONSE, EXCEPTION);
			String name = e.getClass().getName();
			// java.net exceptions are reported by simple name, e.g.
			// java.net.SocketTimeoutException becomes SocketTimeoutException. Other classes keep
			// their full name.
			if (name.startsWith(JAVA_NET))
				name = name.substring(JAVA_NET.length());
			setAttribute(EXCEPTION, name);
			setAttribute(MESSAGE, e.getMessage());
		} finally {
			method.releaseConnection();
		}
	}



	// headers come as a comma separated list of name=value pairs
	private void setRequestHeaders(HttpMethodBase method, String headers) {
		// All spaces are removed from both name and value, e.g. "Accept = text/html" becomes
		// Accept and text/html. A pair without '=' throws on index 1 and is logged and skipped,
		// while the other pairs still apply.
		String headerArr[] = headers.split(",");
		for (int i=0; i<headerArr.length ;i++){
			try{
				String h = headerArr[i]; 
				String header = h.split("=", 2)[0].replaceAll(" ","");
				String value = h.split("=", 2)[1].replaceAll(" ","");
				method.setRequestHeader(header,value);
			}catch(Exception e){
				fLogger.error("Invalid header format");
				e.printStackTrace();
			}
		}
	}


	private HashMap getResponseHeaders(HttpMethodBase method) {
		HashMap headerMap = new HashMap();
		Header[] headers = method.getResponseHeaders();
		for (int i = 0; i < headers.length; i++) {
			Header h = headers[i];
			headerMap.put(h.getName(), h.getValue());
			Element e = createElement("header");
			e.setAttribute("name", h.getName().toLowerCase());
			e.setAttribute("value", h.getValue());
		}
		return headerMap;
	}

	private String getResponseBody(HttpMethodBase method){
		try {
			return method.getResponseBodyAsString();
		} catch (IOException e) {
			setAttribute("error", e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Failures are swallowed, so an unreachable host yields an empty map and a null version.
	 */
	private HashMap getHeaders(String hostname) {
		HashMap headers = new HashMap();
		HttpClient client = getClient();
		HeadMethod hmeth = new HeadMethod(buildURI(hostname));
		try {
			client.executeMethod(hmeth);
			Header[] responseHeaders = hmeth.getResponseHeaders();
			for (int i = 0; i < responseHeaders.length; i++) {
				Header h = responseHeaders[i];
				headers.put(h.getName().toLowerCase(), h.getValue());
			}

		} catch (Exception e) {
			// ignore
		} finally {
			hmeth.releaseConnection();
		}
		return headers;
	}

	private String buildURI(String hostname) {
		String uri = "";
		String port = "";
		if (hasParameter("port")) {
			port = ":" + getParameter("port");
		}
		uri = "http://" + hostname + port + "/";
		return uri;
	}

	private HttpClient getClient() {
		HttpClient client = new HttpClient();		
		client.getHttpConnectionManager().getParams().setSoTimeout(DEFAULT_HTTP_TIMEOUT);
		return client;
	}

	/**
	 * This plain GET sends no custom headers. It records the output only for status 200, although
	 * headers are recorded for every status.
	 */
	private void get(String url) {
		HttpClient client = getClient();
		GetMethod get = new GetMethod(url);
		try {
			int response = client.executeMethod(get);
			setAttribute(RESPONSE, response);
			getHeaders(get);
			if (response == 200)
				getContent(get);
		} catch (Exception e) {
			setAttribute(RESPONSE, EXCEPTION);
			String name = e.getClass().getName();
			if (name.startsWith(JAVA_NET))
				name = name.substring(JAVA_NET.length());
			setAttribute(EXCEPTION, name);
			setAttribute(MESSAGE, e.getMessage());
		} finally {
			get.releaseConnection();
		}
	}

	private void getHeaders( GetMethod get) {
		Header[] responseHeaders = get.getResponseHeaders();
		for (int i = 0; i < responseHeaders.length; i++) {
			Header h = responseHeaders[i];
			Element e = createElement("header");
			e.setAttribute("name", h.getName().toLowerCase());
			e.setAttribute("value", h.getValue());
		}
	}

	private void getContent(GetMethod get) {
		try {
			InputStream is = get.getResponseBodyAsStream();
			createElement("output", StringUtil.getStringFromStream(is).toString());
		} catch (IOException e) {
			setAttribute("error", e.getLocalizedMessage());
		}
	}

}
