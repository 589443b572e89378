/*
 * Holds a MID server's IP, port, secured flag and id as read from JSON. fromJson parses through
 * the shared caching parser, and null fields are left out when the object is serialized.
 */
package com.quavonia.mid.mon.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.quavonia.mid.mon.util.CachingJsonParser;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AgentMid {
    @JsonProperty("ip")
    private String ip;

    @JsonProperty("port")
    private String port;

    @JsonProperty("secured")
    private boolean secured;

    @JsonProperty("id")
    private String id;

    public static AgentMid fromJson(String json) {
        return CachingJsonParser.getInstance().fromJson(json, AgentMid.class);
    }
}
