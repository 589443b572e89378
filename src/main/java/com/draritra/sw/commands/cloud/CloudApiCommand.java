/*
 * Base of CLOUD_API commands: resolves the cloud credential (given id or master account), keeps
 * the session token in the execution context, and provides the HTTP plumbing of requests.
 */
package com.draritra.sw.commands.cloud;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.sw.commands.CommandType;
import com.draritra.sw.commands.DiscoveryCommand;
import com.draritra.sw.commands.arguments.CloudApiCommandArguments;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.glide.collections.StringList;
import com.glide.collections.StringMap;
import com.draritra.sw.util.ConfigUtil;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public abstract class CloudApiCommand implements DiscoveryCommand<String, CloudApiCommandArguments> {

    private static final String TOKEN_PREFIX = "cloud_session_token.";

    @Override
    public String execute(CloudApiCommandArguments input) {
        return performCloudRequest(input);
    }

    @Override
    public CommandType<String, CloudApiCommandArguments> getCommandType() {
        return CommandType.CLOUD_API;
    }

    public abstract String performCloudRequest(CloudApiCommandArguments input);

    abstract String getCloudAuthenticationData(CloudApiCommandArguments input, HttpClient client);

    protected abstract Credential getMasterAccountCredential(CloudApiCommandArguments input);

    abstract StringList getCredentialAttrNames();

    abstract String getTokenCredentialAttrName();

    abstract String getLogicalDatacenterClass();

    /** The credential's attributes named by getCredentialAttrNames (and the token when present). */
    protected StringMap getCloudCredentials(CloudApiCommandArguments input) {
        Credential cred = null;
        if (input.getCredentialId() != null && !input.getCredentialId().isEmpty())
            cred = CredentialsProviderFactory.getCredentialsProvider().getCredentialByID(input.getCredentialId());
        if (cred == null)
            cred = getMasterAccountCredential(input);
        if (cred == null)
            throw new CommandFailureException(ExceptionCode.CLOUD_AUTHENTICATION_FAILED, getLogicalDatacenterClass(),
                    "No credential found", "", "");
        StringMap map = new StringMap();
        for (Object name : getCredentialAttrNames()) {
            String value = cred.getAttribute(String.valueOf(name));
            if (value != null)
                map.put(String.valueOf(name), value);
        }
        String token = cred.getAttribute(getTokenCredentialAttrName());
        if (token != null && !token.isEmpty())
            map.put(getTokenCredentialAttrName(), token);
        return map;
    }

    protected void setSessionToken(String name, String token, CloudApiCommandArguments input) {
        input.getContext().setAttribute(TOKEN_PREFIX + credentialKey(input) + "." + name, token);
    }

    protected String getSessionToken(String name, CloudApiCommandArguments input) {
        Object token = input.getContext().getAttribute(TOKEN_PREFIX + credentialKey(input) + "." + name);
        return token == null ? null : token.toString();
    }

    protected boolean isAuthenticated(CloudApiCommandArguments input) {
        return getSessionToken(getTokenCredentialAttrName(), input) != null;
    }

    private static String credentialKey(CloudApiCommandArguments input) {
        return input.getCredentialId() == null ? "master" : input.getCredentialId();
    }

    protected URI getURI(CloudApiCommandArguments input) {
        try {
            return new URI(input.getValue());
        } catch (URISyntaxException e) {
            throw new CommandFailureException(ExceptionCode.CLOUD_REQUEST_INVALID_PARAMS, "Invalid URL: " + input.getValue());
        }
    }

    protected HttpRequestBase getHttpRequester(String method, URL url) {
        String m = method == null ? "GET" : method.toUpperCase();
        String u = url.toString();
        if ("POST".equals(m)) return new HttpPost(u);
        if ("PUT".equals(m)) return new HttpPut(u);
        if ("DELETE".equals(m)) return new HttpDelete(u);
        if ("PATCH".equals(m)) return new HttpPatch(u);
        if ("HEAD".equals(m)) return new HttpHead(u);
        if ("GET".equals(m)) return new HttpGet(u);
        throw new CommandFailureException(ExceptionCode.CLOUD_REQUEST_INVALID_PARAMS, "Unsupported HTTP method: " + method);
    }

    protected void applyTimeouts(HttpRequestBase request) {
        int timeout = ConfigUtil.getInt("mid.cloud.request.timeout", 60000);
        request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout).build());
    }

    protected HttpResponse execute(HttpRequestBase request, CloseableHttpClient client) {
        try {
            return client.execute(request);
        } catch (IOException e) {
            throw new CommandFailureException(e, ExceptionCode.CLOUD_REQUEST_FAILED, request.getURI().toString(), e.getMessage());
        }
    }

    protected String getResponseContent(HttpResponse response) {
        try {
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            throw new CommandFailureException(e, ExceptionCode.CLOUD_REQUEST_FAILED, "response", e.getMessage());
        }
    }

    protected boolean isSuccess(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

}
