/*
 * Commons probe that sends one AWS API request signed with AWS Signature Version 4. Takes the
 * RESTProbe parameters (the endpoint is the AWS service URL) plus aws_region and aws_service; the
 * credential_id names an AWS credential whose user name is the access key id and whose password
 * is the secret key.
 */
package com.draritra.commons.eccprobe;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.HttpMethodName;
import com.draritra.automation_common.integration.creds.Credential;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;


public class AWSRESTProbe extends RESTProbe {

	public AWSRESTProbe(IECCProbeProxy proxy) {
		super(proxy);
	}

	@Override
	public boolean isValid() {
		return super.isValid() && getParameter("aws_region") != null && getParameter("aws_service") != null
				&& getParameter("credential_id") != null;
	}

	/** Replaces the basic authorization with the SigV4 headers for this request and body. */
	@Override
	protected void sign(HttpRequestBase request, byte[] body) throws Exception {
		URI uri = request.getURI();
		DefaultRequest<Void> aws = new DefaultRequest<Void>(getParameter("aws_service"));
		aws.setHttpMethod(HttpMethodName.valueOf(request.getMethod()));
		aws.setEndpoint(new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null));
		aws.setResourcePath(uri.getRawPath());
		for (NameValuePair p : URLEncodedUtils.parse(uri, StandardCharsets.UTF_8.name()))
			aws.addParameter(p.getName(), p.getValue());
		for (Header h : request.getAllHeaders())
			if (!"Authorization".equalsIgnoreCase(h.getName()))
				aws.addHeader(h.getName(), h.getValue());
		aws.setContent(new ByteArrayInputStream(body));

		AWS4Signer signer = new AWS4Signer();
		signer.setServiceName(getParameter("aws_service"));
		signer.setRegionName(getParameter("aws_region"));
		Credential credential = getCredential();
		signer.sign(aws, new BasicAWSCredentials(credential.getUsername(), credential.getPassword()));

		request.removeHeaders("Authorization");
		for (Map.Entry<String, String> h : aws.getHeaders().entrySet())
			if (!"Host".equalsIgnoreCase(h.getKey()))
				request.setHeader(h.getKey(), h.getValue());
	}
}
