/*
 * Agent-protocol asset: a downloadable archive (URL and sha512) the agent needs to run a check.
 */
package com.quavonia.mid.mon.model.agent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Asset {
    @JsonProperty("url")
    private String url;
    @JsonProperty("sha512")
    private String sha512;
    @JsonProperty("metadata")
    private Metadata metadata;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getSha512() { return sha512; }
    public void setSha512(String sha512) { this.sha512 = sha512; }
    public Metadata getMetadata() { return metadata; }
    public void setMetadata(Metadata metadata) { this.metadata = metadata; }
}
