/*
 * One outbound request made from the MID by a plan operation: domain, scope, operation id,
 * request type and time (ms).
 */
package com.draritra.process_flow.outbound_source;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.glide.outbound_tracking.OutboundUsageAnalyticsConstants.RequestType;

public class MIDRequestSource {
    @JsonProperty("domain")
    private final String fDomain;
    @JsonProperty("scope")
    private final String fScope;
    @JsonProperty("operation")
    private final String fOperationId;
    @JsonProperty("request_type")
    private final RequestType fRequestType;
    @JsonProperty("time")
    private final long fTime;

    public MIDRequestSource(String domain, String scope, String operationId, RequestType requestType, long time) {
        fDomain = domain;
        fScope = scope;
        fOperationId = operationId;
        fRequestType = requestType;
        fTime = time;
    }

    @Override
    public String toString() {
        return "MIDRequestSource[domain=" + fDomain + ", scope=" + fScope + ", operation=" + fOperationId
                + ", type=" + fRequestType + ", time=" + fTime + "]";
    }
}
