/*
 * Matches an HTTP service on the probed host and port against a list of classifier definitions
 * supplied as JSON. probe() deserializes the list, and loopThroughURLs keeps only entries whose
 * port list contains the probe's port. For each of those it builds a URL and tries every
 * basic-auth credential from the credentials provider. Each response is recorded under a url
 * element and checked against the entry's classifiers. The shared fMatchFound flag stops the
 * credential loop and the entry loop as soon as one classifier matches, so at most one output
 * result is created.
 */
package com.quavonia.mid.probe;

import com.glide.communications.HTTPRequest;
import com.glide.communications.HTTPResponse;
import com.glide.util.StringUtil;
import com.quavonia.mid.probe.http.IMatchingStrategy;
import com.quavonia.mid.probe.http.MatchFailureException;
import com.quavonia.mid.probe.http.MatchingStrategyFactory;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.sw.dto.HTTPClassyDTO;
import com.draritra.sw.dto.HTTPClassyMatchDTO;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.util.JSONUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class HTTPClassyProbe extends AProbe {

    private static DiscoLog fLogger = DiscoLog.getLogger(HTTPClassyProbe.class);
    /**
     * Response bodies of this many characters or more are replaced by a notice in the output, so
     * the result stays bounded.
     */
    private int MAX_VALUE_SIZE = 4000;
    /**
     * Set only by tryMatchingClassifiers and never cleared, so after the first match no further
     * entries or credentials are tried on this instance.
     */
    boolean fMatchFound = false;

    public HTTPClassyProbe(Map<String, String> parameters) {
        super(parameters);
    }

    /**
     * Installs a provider through the same factory that loopThroughURLs later reads, so the
     * credentials iterated come from the given provider.
     */
    public void setCredProviderTest(ICredentialsProvider credProvider) {
        CredentialsProviderFactory.setCredentialsProvider(credProvider);
    }

    @Override
    public void probe() {
        String httpClassyDTO = getParameter("HTTPClassyDTO");
        ArrayList listOfClassyDTOs;
        try {
            // Any deserialization RuntimeException aborts the probe without output beyond the log
            // line.
            listOfClassyDTOs = new ArrayList<>(java.util.Arrays.asList(JSONUtil.fromJSON(httpClassyDTO, HTTPClassyDTO[].class)));
        } catch (RuntimeException e) {
            fLogger.error("Cannot deserialize the listOfClassyDTO");
            return;
        }
        if (listOfClassyDTOs == null) {
            return;
        }
        loopThroughURLs(listOfClassyDTOs);
    }

    private void loopThroughURLs(List<HTTPClassyDTO> listOfClassyDTOs) {
        String portStr = getParameter("port");
        Element urls = createElement("urls");
        // Entries are tried in list order, and the first entry that yields a match ends the loop.
        for (int i = 0; i < listOfClassyDTOs.size() && !fMatchFound; i++) {
            HTTPClassyDTO httpClassyDTO = listOfClassyDTOs.get(i);
            ArrayList<String> ports = httpClassyDTO.getPorts();
            if (ports.contains(portStr)) {
                URL url = generateURL(httpClassyDTO, portStr);
                if (url != null) {
                    Element urlElement = createElement("url", url.toString());
                    urls.appendChild(urlElement);
                    try {
                        CredentialType[] cd = {CredentialType.BASIC_AUTH};
                        // Only BASIC_AUTH credentials are requested, because generateRequest
                        // always applies them as basic authentication.
                        ICredentialsIterator credIter = CredentialsProviderFactory.getCredentialsProvider().iterator(cd, null);
                        while (credIter.hasNext() && !fMatchFound) {
                            Credential cred = credIter.next();
                            HTTPRequest request = generateRequest(cred, url, httpClassyDTO);
                            HTTPResponse response = generateHTTPResponse(request);
                            handleRespose(response, httpClassyDTO, urlElement);
                        }
                    } catch (Exception err) {
                        fLogger.warn("There is a problem with sending HTTP request with the URL: " + url);
                    }
                }
            }
        }
    }

    public HTTPRequest generateRequest(Credential cred, URL url, HTTPClassyDTO httpClassyDTO) {
        HTTPRequest request = new HTTPRequest(url);
        request.setBasicAuth(cred.getUsername(), cred.getPassword());
        HashMap<String, String> headers = httpClassyDTO.getHeaders();
        if (headers != null && !headers.isEmpty()) {
            headers.forEach((k, v) -> request.addHeader(k, v));
        }
        return request;
    }

    /**
     * The host is always the probe source, and the port is parsed from the probe's port string.
     * The path is normalized to exactly one leading slash, so "//status" and "status" both become
     * "/status". Returns null when the URL cannot be built.
     */
    public URL generateURL(HTTPClassyDTO httpClassyDTO, String runningPort) {
        String path = httpClassyDTO.getPath();
        String host = getSource();
        int port = Integer.parseInt(runningPort);
        String protocol = getProtocol(port, httpClassyDTO);

        path = StringUtils.stripStart(path, "/");
        path = "/" + path;
        URL url = null;
        try {
            url = new URL(protocol, host, port, path);
        } catch (MalformedURLException e) {
            fLogger.error(e.getMessage());
        }
        return url;
    }

    /**
     * An explicit protocol on the entry wins. Otherwise ports 80 and 8080 use http and every other
     * port uses https, e.g. 443 or 8443 gives https.
     */
    private String getProtocol(int port, HTTPClassyDTO httpClassyDTO) {
        String protocol = httpClassyDTO.getProtocol();

        if (!StringUtil.nil(protocol)) {
            return protocol;
        }
        if (port != 80 && port != 8080) {
            return "https";
        }

        return "http";
    }

    public HTTPResponse generateHTTPResponse(HTTPRequest request) {
        HTTPResponse response = null;
        try {
            response = request.get();
        } catch (Error e) {
            fLogger.error(e.getMessage());
        }
        return response;
    }

    private void handleRespose(HTTPResponse response, HTTPClassyDTO httpClassyDTO, Element urlElement) {
        // Null responses (from a caught Error) and error responses are skipped silently, so the
        // next credential is tried.
        if (response == null || response.haveError()) {
            return;
        }
        String responseBody = response.getBody();
        // The check is strict: a body of exactly 4000 characters is already replaced by the
        // notice.
        Element responseElement = createElement("response", responseBody.length() < MAX_VALUE_SIZE ? responseBody : "response length is larger then " + MAX_VALUE_SIZE + " characters");
        urlElement.appendChild(responseElement);
        tryMatchingClassifiers(responseBody, httpClassyDTO);
    }

    private void tryMatchingClassifiers(String response, HTTPClassyDTO classyDTO) {
        ArrayList<HTTPClassyMatchDTO> classifiers = classyDTO.getClassifiers();
        IMatchingStrategy strategy;
        // Classifiers are tested in order, and the first match wins. A null or empty body or value
        // counts as no match, as does any failure raised by the strategy.
        for (HTTPClassyMatchDTO classyMatch : classifiers) {
            strategy = MatchingStrategyFactory.getStrategy(classyMatch.getOperator());
            String value = classyMatch.getValue();
            boolean isMatch = false;
            if (StringUtil.notNil(response) && StringUtil.notNil(value)) {
                try {
                    isMatch = strategy.match(response, value);
                } catch (MatchFailureException e) {
                    fLogger.error(e.getMessage());
                } catch (Throwable e) {
                    fLogger.error("unexpected error with match: " + e.getMessage());
                }
            }

            if (isMatch) {
                fMatchFound = true;
                createOutputResult(classyMatch.getSysId());
                break;
            }
        }
    }
}
