/*
 * A message of type property that carries ordered name/value pairs, serialized under "properties".
 * The same JSON is sent to every client and written to logs. isEmpty lets a caller tell when no
 * pairs were added.
 */
package com.quavonia.mid.mon.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.quavonia.mid.mon.util.CachingJsonWriter;

import java.util.LinkedList;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PropertiesConfig extends MonitoringPayload{

    /**
     * A linked list keeps insertion order and keeps duplicate names.
     */
    @JsonProperty("properties")
    private LinkedList<AgentProperty> agentPropertyList = new LinkedList<>();

    public PropertiesConfig() {
        // Makes send frame this message with the "property" prefix.
        msgType = MessageType.property;
    }

    public void addAgentProperty(String property, String value){
        agentPropertyList.add(new AgentProperty(property, value));
    }

    @JsonIgnore
    public boolean isEmpty(){
        return agentPropertyList.isEmpty();
    }

    public String toJson() {
        return CachingJsonWriter.getInstance().toJson(this);
    }

    @Override
    @JsonIgnore
    public String toString(){
        return toJson();
    }

    @Override
    @JsonIgnore
    public String getPayload(Client fClient) {
        return toJson();
    }

    @Override
    @JsonIgnore
    public String getPayloadForLogs(Client client) {
        return toJson();
    }

    /**
     * An inner class whose getters write each pair as "name" and "value".
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    private class AgentProperty {

        @JsonProperty("name")
        private String propertyName;

        @JsonProperty("value")
        private String propertyValue;

        public AgentProperty(String name, String value) {
            propertyName = name;
            propertyValue = value;
        }

        @JsonProperty("name")
        public String getPropertyName() {
            return propertyName;
        }

        @JsonProperty("value")
        public String getPropertyValue() {
            return propertyValue;
        }

        public String toJson() {
            return CachingJsonWriter.getInstance().toJson(this);
        }
    }
}
