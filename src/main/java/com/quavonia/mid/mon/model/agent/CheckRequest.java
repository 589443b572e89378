/*
 * Agent-protocol check request: the check configuration plus the assets it needs.
 */
package com.quavonia.mid.mon.model.agent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.quavonia.mid.mon.util.CachingJsonWriter;

import java.util.ArrayList;
import java.util.List;

public class CheckRequest {
    @JsonProperty("config")
    private Config config;
    @JsonProperty("assets")
    private List<Asset> assets = new ArrayList<>();

    public Config getConfig() { return config; }
    public void setConfig(Config config) { this.config = config; }
    public List<Asset> getAssets() { return assets; }

    public void addAsset(Asset asset) {
        assets.add(asset);
    }

    public String toJson() {
        return CachingJsonWriter.getInstance().toJson(this);
    }
}
