/*
 * The configuration publish answer from the instance: the changed policies and the server's last
 * update time.
 */
package com.quavonia.mid.mon.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.quavonia.mid.mon.util.CachingJsonParser;

import java.util.ArrayList;
import java.util.List;

public class PublishConfigResult {
    @JsonProperty("timestamp")
    private String timestamp;
    @JsonProperty("policies")
    private List<Policy> policies = new ArrayList<>();

    public static PublishConfigResult fromJson(String json) {
        PublishConfigResult result = CachingJsonParser.getInstance().fromJson(json, PublishConfigResult.class);
        return result == null ? new PublishConfigResult() : result;
    }

    public String getTimestamp() { return timestamp; }
    public List<Policy> getPolicies() { return policies; }
}
