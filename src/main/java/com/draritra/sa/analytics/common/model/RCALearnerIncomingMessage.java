/*
 * Learning input from the instance for one service. Besides the service id, every other property
 * of the message is kept as sent, so it is stored and serialized again unchanged.
 */
package com.draritra.sa.analytics.common.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;

public class RCALearnerIncomingMessage {
    private String fServiceId;
    private final Map<String, Object> fData = new LinkedHashMap<String, Object>();

    public String getServiceId() { return fServiceId; }
    public void setServiceId(String serviceId) { fServiceId = serviceId; }

    @JsonAnyGetter
    public Map<String, Object> getData() { return fData; }

    @JsonAnySetter
    public void setData(String name, Object value) { fData.put(name, value); }

    /** A message must name its service and carry some learning data. */
    @JsonIgnore
    public boolean isValid() {
        return fServiceId != null && !fServiceId.trim().isEmpty() && !fData.isEmpty();
    }
}
