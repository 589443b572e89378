/*
 * Commons probe (run through the MID's ECCProbeProxy) that sends one HTTP request and returns the
 * response. Parameters: rest_endpoint (absolute URL, or a path on the MID's instance, then sent
 * with the MID's instance login mid_instance_*), http_method (default GET), headers (JSON object
 * of name to value), content (request body), credential_id (basic auth), timeout (ms). Result:
 * <status_code>, <headers><header name="..">value</header>..</headers> and <body> (CDATA).
 */
package com.draritra.commons.eccprobe;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.commons.credentials.CredentialsProviderFactory;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class RESTProbe extends AECCProbe {

	private static final int DEFAULT_TIMEOUT_MS = 60000;

	public RESTProbe(IECCProbeProxy proxy) {
		super(proxy);
	}

	@Override
	public boolean isValid() {
		return getParameter("rest_endpoint") != null;
	}

	@Override
	public void probe() {
		try {
			String method = getParameter("http_method", "GET").trim().toUpperCase();
			String endpoint = getParameter("rest_endpoint");
			boolean onInstance = endpoint.startsWith("/");
			if (onInstance)
				endpoint = stripSlash(getParameter("mid_instance_url")) + endpoint;
			String content = getParameter("content");
			byte[] body = content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);

			RequestBuilder builder = RequestBuilder.create(method).setUri(URI.create(endpoint));
			if (content != null)
				builder.setEntity(new ByteArrayEntity(body));
			String headers = getParameter("headers");
			if (headers != null && headers.trim().length() > 0) {
				JSONObject json = new JSONObject(headers);
				for (Iterator<String> it = json.keys(); it.hasNext();) {
					String name = it.next();
					builder.addHeader(name, json.getString(name));
				}
			}
			int timeout = getIntParameter("timeout", DEFAULT_TIMEOUT_MS);
			builder.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
			HttpRequestBase request = (HttpRequestBase) builder.build();
			if (onInstance)
				basicAuth(request, getParameter("mid_instance_username"), getParameter("mid_instance_password"));
			else if (getParameter("credential_id") != null) {
				Credential credential = getCredential();
				basicAuth(request, credential.getUsername(), credential.getPassword());
			}
			sign(request, body);
			execute(request);
		} catch (Exception e) {
			setErrorMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	/** Last step before sending; subclasses add request signatures here. */
	protected void sign(HttpRequestBase request, byte[] body) throws Exception {
	}

	/** The credential named by credential_id. */
	protected Credential getCredential() {
		String id = getParameter("credential_id");
		Credential credential = id == null ? null : CredentialsProviderFactory.getCredentialsProvider().getCredentialByID(id);
		if (credential == null)
			throw new IllegalArgumentException("Credential not found: " + id);
		return credential;
	}

	private static void basicAuth(HttpRequestBase request, String user, String password) {
		if (user == null)
			return;
		String token = user + ":" + (password == null ? "" : password);
		request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
	}

	private void execute(HttpRequestBase request) throws IOException {
		try (CloseableHttpClient client = HttpClients.createSystem();
				CloseableHttpResponse response = client.execute(request)) {
			newResult();
			createElement("status_code", String.valueOf(response.getStatusLine().getStatusCode()));
			Element headers = createElement("headers");
			setCurrent(headers);
			for (Header h : response.getAllHeaders())
				createElement("header", h.getValue()).setAttribute("name", h.getName());
			pop();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			createCDATAElement("body", body);
			if (response.getStatusLine().getStatusCode() >= 400)
				setErrorMessage("HTTP " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
		}
	}

	private static String stripSlash(String url) {
		return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : String.valueOf(url);
	}
}
