/*
 * Servlet filter that lets a request through only when its Authorization header equals a signature
 * computed from the request and its Date header lies within 15 minutes of this host's clock. The
 * signature covers the method, content type, Date header and URI path, signed with the secret key
 * that WebServer supplies. Missing headers, a signature mismatch, a stale date and parse or
 * signing failures all end with a 401 response and never reach the chain.
 */
package com.quavonia.mid.webserver.jetty;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.draritra.sa.metric.common.util.KeybasedAuthenticationUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class KeybasedAuthenticator implements Filter {

    private static final String HTTP_HEADER_DATE = "Date";
    private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";

    /**
     * Static, so it is shared by all filter instances; doFilter reloads it before each check,
     * which lets a changed key take effect on the next request.
     */
    private static String fSecretKey;
    private static final int MILLISECONDS_PER_MINUTE = 60000;

    protected AnalyticsLog fLog = AnalyticsLog.getLogger(this.getClass());

    public KeybasedAuthenticator() {

    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        fSecretKey = WebServer.getInstance().getSecretKey();
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        try {
            String requestDate = httpRequest.getHeader(HTTP_HEADER_DATE);
            String authToken = httpRequest.getHeader(HTTP_HEADER_AUTHORIZATION);

            // && short-circuits, so null or empty headers are rejected before any signing, and the
            // date is parsed only after the signature matches.
            if (!StringUtil.nil(authToken)
                    && !StringUtil.nil(requestDate)
                    && compareAuthenticationHeader(authToken, httpRequest)
                    && validRequestDate((requestDate))) {
                chain.doFilter(request, response);
            } else {
                fLog.error("Unauthorized request.");
                httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
        } catch (SignatureException | URISyntaxException | DateTimeParseException e) {
            fLog.error("Unauthorized request.");
            httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    private static boolean compareAuthenticationHeader(String authToken, HttpServletRequest request) throws SignatureException, URISyntaxException {
        String expectedToken = generateAuthToken(request);
        // MessageDigest.isEqual compares the bytes without stopping at the first difference; a
        // null signature counts as a mismatch.
        return expectedToken != null && MessageDigest.isEqual(
                authToken.getBytes(StandardCharsets.UTF_8), expectedToken.getBytes(StandardCharsets.UTF_8));
    }

    private boolean validRequestDate(final String dateTime) {
        // Instant.parse accepts only ISO-8601 instants in UTC, such as text ending in Z; other
        // formats, including RFC 1123 HTTP dates, throw DateTimeParseException.
        Instant requestDate = Instant.parse(dateTime);
        // Allow a clock skew of up to 15 minutes between the request and this host
        return Math.abs(Duration.between(requestDate, Instant.now()).toMillis()) <= 15 * MILLISECONDS_PER_MINUTE;
    }

    private static String generateAuthToken(HttpServletRequest request) throws URISyntaxException, SignatureException {
        String method = request.getMethod();
        String contentType = request.getContentType() != null ? request.getContentType() : "";
        String dateHeader = request.getHeader(HTTP_HEADER_DATE);
        // URI.getPath yields the decoded path without the query string, so query parameters are
        // not signed.
        URI requestUrl = new URI(request.getRequestURI());
        // A GET to /api/x with no content type signs "GET", an empty line, the Date header and
        // "/api/x", joined by newlines.
        String stringToSign = String.format("%s\n%s\n%s\n%s", method, contentType, dateHeader, requestUrl.getPath());
        return KeybasedAuthenticationUtil.signData(stringToSign, fSecretKey);
    }

    @Override
    public void destroy() {

    }
}
