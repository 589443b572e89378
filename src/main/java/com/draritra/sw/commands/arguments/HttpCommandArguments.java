/*
 * Arguments of HTTP: URL, method, content, content type, headers, the CI type whose
 * credentials may be used, and whether authentication is required.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;

import java.util.Map;

public class HttpCommandArguments extends BaseCommandArguments {

    private final String name;
    private final String citype;
    private final String content;
    private final String contentType;
    private final String methodType;
    private final String url;
    private Map<String, String> headers;
    private Boolean requiredAuthentication;

    public HttpCommandArguments(ExecutionContext context, String name, String citype, String content, String contentType,
            String methodType, String url) {
        this(context, name, citype, content, contentType, methodType, url, null);
    }

    public HttpCommandArguments(ExecutionContext context, String name, String citype, String content, String contentType,
            String methodType, String url, Map<String, String> headers) {
        super(context);
        this.name = name;
        this.citype = citype;
        this.content = content;
        this.contentType = contentType;
        this.methodType = methodType;
        this.url = url;
        this.headers = headers;
    }

    public String getName() { return name; }
    public String getCitype() { return citype; }
    public String getContent() { return content; }
    public String getContentType() { return contentType; }
    public String getMethodType() { return methodType; }
    public String getUrl() { return url; }
    public Map<String, String> getHeaders() { return headers; }
    public void setHeaders(Map<String, String> headers) { this.headers = headers; }
    public Boolean getRequiredAuthentication() { return requiredAuthentication; }
    public void setRequiredAuthentication(Boolean required) { this.requiredAuthentication = required; }
}
