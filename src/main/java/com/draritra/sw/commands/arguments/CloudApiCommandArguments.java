/*
 * Arguments of CLOUD_API: resource (value), the context attribute holding cloud settings, the
 * credential id, headers, method and body.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;
import com.glide.collections.StringMap;

public class CloudApiCommandArguments extends BaseCommandArguments {

    private final String value;
    private final String contextAttributeName;
    private final String credentialId;
    private final StringMap headers;
    private final String method;
    private final String body;

    public CloudApiCommandArguments(ExecutionContext context, String value, String contextAttributeName, String credentialId,
            StringMap headers, String method, String body) {
        super(context);
        this.value = value;
        this.contextAttributeName = contextAttributeName;
        this.credentialId = credentialId;
        this.headers = headers;
        this.method = method;
        this.body = body;
    }

    public String getValue() { return value; }
    public String getContextAttributeName() { return contextAttributeName; }
    public String getCredentialId() { return credentialId; }
    public StringMap getHeaders() { return headers; }
    public String getMethod() { return method; }
    public String getBody() { return body; }
}
