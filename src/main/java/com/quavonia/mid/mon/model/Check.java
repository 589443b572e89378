/*
 * Models one monitoring check as received in JSON and turns it into the agent's check request for
 * a given client. Known keys map to typed properties, while every other key goes into
 * additionalProperties and is written back out as it came; ci_id and params are read from there.
 * buildCheckRequest fills the config and metadata, flattens the extra properties and nested params
 * into string labels, and looks up each listed asset in AssetManager for the client's platform.
 * updateCheckSum stores a hash of the fields that shape the request; CheckRegistry calls it after
 * credentials are resolved.
 */
package com.quavonia.mid.mon.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.glide.collections.StringList;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.quavonia.mid.mon.asset.AssetManager;
import com.quavonia.mid.mon.model.agent.Asset;
import com.quavonia.mid.mon.model.agent.CheckRequest;
import com.quavonia.mid.mon.model.agent.Config;
import com.quavonia.mid.mon.model.agent.Metadata;
import com.quavonia.mid.mon.util.CachingJsonParser;
import com.quavonia.mid.mon.util.CachingJsonWriter;
import com.quavonia.mid.mon.util.MonitoringUtils;

import java.util.HashMap;
import java.util.Map;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Check extends MonitoringPayload {

    @JsonProperty("id")
    String id;

    @JsonProperty("command")
    private String command;
    @JsonProperty("name")
    private String name;
    @JsonProperty("interval")
    private Integer interval;
    @JsonProperty("timeout")
    private Integer timeout;
    @JsonProperty("cron")
    private String cron;
    @JsonProperty("output")
    private String output;
    @JsonProperty("duration")
    private Integer duration;
    @JsonProperty("status")
    private String status;
    @JsonProperty("source")
    private String source;
    /**
     * The any-setter and any-getter below fill and expose this map, so unknown JSON keys survive a
     * round trip through toJson and fromJson.
     */
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();
    /**
     * Holds the last result of checkSum; only updateCheckSum sets it, and it is never written to
     * JSON.
     */
    @JsonIgnore
    private int checkSum;
    @JsonIgnore
    private String policyId;

    /**
     * Holds the asset names as one string, which buildCheckRequest splits with StringUtil.split.
     */
    @JsonProperty("assets")
    private String assets;

    @JsonProperty("event_status_change_threshold")
    private Integer eventStatusChangeThreshold;

    @JsonProperty("event_status_repair_threshold")
    private Integer eventStatusRepairThreshold;

    @JsonProperty("command")
    public String getCommand() {
        return command;
    }

    @JsonProperty("command")
    public void setCommand(String command) {
        this.command = command;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("interval")
    public Integer getInterval() {
        return interval;
    }

    @JsonProperty("interval")
    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    @JsonProperty("timeout")
    public Integer getTimeout() {
        return timeout;
    }

    @JsonProperty("timeout")
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    @JsonProperty("cron")
    public String getCron() {
        return cron;
    }

    @JsonProperty("cron")
    public void setCron(String cron) {
        this.cron = cron;
    }

    @JsonProperty("output")
    public String getOutput() {
        return output;
    }

    @JsonProperty("output")
    public void setOutput(String output) {
        this.output = output;
    }

    @JsonProperty("duration")
    public Integer getDuration() {
        return duration;
    }

    @JsonProperty("duration")
    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @JsonProperty("status")
    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("assets")
    public String getAssets() {
        return assets;
    }

    @JsonProperty("assets")
    public void setAssets(String assets) {
        this.assets = assets;
    }

    /**
     * A top-level ci_id string takes precedence. Otherwise the value comes from params.ci_id, and
     * the result is null when neither exists.
     */
    @JsonIgnore
    public String getCiId() {
        Object ciIdObj = getAdditionalProperties().get("ci_id");
        if (ciIdObj instanceof String) {
            return (String)ciIdObj;
        } else {
            return getParam("ci_id");
        }
    }

    /**
     * Returns null when params is absent or is not a map. Values are cast to String, so any params
     * entry read here must be a string.
     */
    @JsonIgnore
    public String getParam(String name) {
        Object paramsObj = getAdditionalProperties().get("params");
        if (!(paramsObj instanceof Map)) {
            return null;
        }
        Map<?,?> map = (Map)paramsObj;
        return (String)map.get(name);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public static Check fromJson(String json) {
        return CachingJsonParser.getInstance().fromJson(json, Check.class);
    }

    @Override
    @JsonIgnore
    public String getPayload(Client client) {
        return buildCheckRequest(client).toJson();

    }

    /**
     * Builds a new CheckRequest on each call and leaves this check unchanged.
     */
    public CheckRequest buildCheckRequest(Client client) {
        Config config = new Config();
        String command = this.getCommand();

        // A missing, zero or negative interval falls back to 60.
        if (this.getInterval()!=null && this.getInterval()>0) {
            config.setInterval(this.getInterval());
        } else {
            config.setInterval(60);
        }

        config.setTimeout(this.getTimeout());
        config.setEventStatusChangeThreshold(this.getEventStatusChangeThreshold());
        config.setEventStatusRepairThreshold(this.getEventStatusRepairThreshold());
        Metadata metaData = new Metadata();
        String ciId = this.getCiId();
        // With a CI the name becomes id_ciId, e.g. id 42 and CI abc give 42_abc, so each CI
        // binding gets its own name.
        String uniqueName;
        if (ciId==null) {
            uniqueName = this.getId();
        } else {
            uniqueName = this.getId() + "_" + ciId;
        }
        metaData.setName(uniqueName);
        metaData.setNamespace("default");
        Map<String, String> labels = new HashMap<>();
        // This label is set first, so an extra property with the key check_full_name overwrites it
        // in the loop below.
        labels.put("check_full_name", this.getName());
        Map<String, Object> properties = this.getAdditionalProperties();
        // Every extra property except params becomes a label holding its toString value, and null
        // values are skipped. This means ci_id also appears as a label.
        for (String propertyKey : properties.keySet()) {
            if (!propertyKey.equals("params")) {
                if (properties.get(propertyKey) != null) {
                    labels.put(propertyKey, properties.get(propertyKey).toString());
                }
            } else {
                // params must be a map at this point; its entries are flattened under the "params"
                // prefix.
                @SuppressWarnings("unchecked")
                Map<String, Object> params = (Map<String, Object>)properties.get("params");
                if (params != null) {
                    addParamsToLabels(params, "params", labels);
                }
            }
        }

        config.setCommand(command);
        metaData.setLabels(labels);
        config.setMetadata(metaData);

        CheckRequest checkRequest = new CheckRequest();
        checkRequest.setConfig(config);
        String assets = this.getAssets();
        // Each name is looked up for the client's os, platform, platform version and arch. A name
        // with no match is logged and left out, and the rest of the request is still built.
        StringList assetList = StringUtil.split(assets);
        for (String asset : assetList) {
            Asset ass = AssetManager.getInstance().findAsset(asset, client.getOs(), client.getPlatform(), client.getPlatformVersion(), client.getArch());
            if (ass ==  null) {
                Log.warn("No asset found for asset name: " + asset + " os: " + client.getOs() + " platform: " + client.getPlatform() + " platformVersion: " + client.getPlatformVersion() + " arch: " + client.getArch());
                continue;
            }
            checkRequest.addAsset(ass);
        }

        return checkRequest;
    }

    /**
     * Flattens nested maps into keys joined by underscores. For example, params {a: 1, b: {c: x}}
     * gives params_a=1 and params_b_c=x. Null values are dropped.
     */
    private void addParamsToLabels(Map<String, Object> params, String prefix, Map<String, String> labels) {
        for (String paramKey: params.keySet()) {
            Object paramValue = params.get(paramKey);
            if (paramValue == null) {
                continue;
            }
            if (paramValue instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nestedMap = (Map<String, Object>)paramValue;
                addParamsToLabels(nestedMap, prefix + "_" + paramKey, labels);
            } else {
                String labelKey = prefix + "_" + paramKey;
                labels.put(labelKey, params.get(paramKey).toString());
            }
        }
    }

    @JsonProperty("source")
    public String getSource() {
        return source;
    }

    @JsonProperty("source")
    public void setSource(String source) {
        this.source = source;
    }

    @JsonProperty("event_status_change_threshold")
    public Integer getEventStatusChangeThreshold() {
        return eventStatusChangeThreshold;
    }

    @JsonProperty("event_status_change_threshold")
    public void setEventStatusChangeThreshold(Integer eventStatusChangeThreshold) {
        this.eventStatusChangeThreshold = eventStatusChangeThreshold;
    }

    @JsonProperty("event_status_repair_threshold")
    public Integer getEventStatusRepairThreshold() {
        return eventStatusRepairThreshold;
    }

    @JsonProperty("event_status_repair_threshold")
    public void setEventStatusRepairThreshold(Integer eventStatusRepairThreshold) {
        this.eventStatusRepairThreshold = eventStatusRepairThreshold;
    }

    @Override
    public String toString() {
        return this.toJson();
    }

    public String toJson()  {
        return CachingJsonWriter.getInstance().toJson(this);
    }

    @JsonIgnore
    public int getCheckSum() {
        return checkSum;
    }

    public void updateCheckSum() {
        this.checkSum = checkSum();
    }

    private int checkSum() {
        //in this implementation, if check was changed and moved back to previous value, will be considered as no change.

        int result = this.command !=null ? this.command.hashCode() : 0;
        // Uses the usual 31-multiplier hash over command, interval, timeout, cron, both
        // thresholds, params and assets. Name, id, status, output and source do not affect it.
        result = 31 * result + (this.interval != null ? this.interval.hashCode(): 0);
        result = 31 * result + (this.timeout != null ? this.timeout.hashCode() : 0);
        result = 31 * result + (this.cron !=null ? this.cron.hashCode() : 0);
        result = 31 * result + (this.eventStatusRepairThreshold !=null ? this.eventStatusRepairThreshold.hashCode() : 0);
        result = 31 * result + (this.eventStatusChangeThreshold !=null ? this.eventStatusChangeThreshold.hashCode() : 0);
        // Only params is hashed from the extra properties, using Map.hashCode, so a change to a
        // top-level ci_id or to any other extra key leaves the checksum the same.
        result = 31 * result + ((this.additionalProperties!=null && this.getAdditionalProperties().get("params")!=null) ? this.additionalProperties.get("params").hashCode() : 0);
        result = 31 * result + (this.assets !=null ? this.assets.hashCode() : 0);

        return result;
    }

    @Override
	@JsonIgnore
    public String getPayloadForLogs(Client client) {
        // Works on a copy made by a JSON round trip, so redacting the copy's properties cannot
        // alter this check's own params.
        Check copy = this.clone();
        MonitoringUtils.redactMap(copy.getAdditionalProperties(), MonitoringUtils.getRedactParams());
        return copy.getPayload(client);
    }

    @Override
    public Check clone() {
        String copy = this.toJson();
        return Check.fromJson(copy);
    }


    @JsonIgnore
    public String getPolicyId() {
        return this.policyId;

    }

    @JsonIgnore
    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }
}
