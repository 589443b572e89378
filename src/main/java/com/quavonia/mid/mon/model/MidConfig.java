/*
 * Reads the mid-selection configuration from JSON, where the "midSelection" array becomes a list
 * of MidSelection; null fields are left out when it is written.
 */
package com.quavonia.mid.mon.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.quavonia.mid.mon.util.CachingJsonParser;

import java.util.LinkedList;
import java.util.List;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class MidConfig {

    @JsonProperty("midSelection")
    private List<MidSelection> midSelectionList = new LinkedList<>();

    public List<MidSelection> getMidSelectionList() {
        return midSelectionList;
    }

    /**
     * Uses the shared caching parser instead of creating a new mapper.
     */
    public static MidConfig fromJson(String json) {
        return CachingJsonParser.getInstance().fromJson(json, MidConfig.class);
    }
}
