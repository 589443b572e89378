/*
 * Tracked configuration file record model of the instance: only the tracking status is used on
 * the MID.
 */
package com.draritra.sw.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public class CmdbCiConfigFileTrackedModel {

    public enum TrackingStatusEnum {
        ContentSaved("content_saved"),
        ContentNotSaved("content_not_saved"),
        ExceedingMaxSize("exceeding_max_size"),
        TooManyRecentChanges("too_many_recent_changes");

        private final String value;

        TrackingStatusEnum(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        @JsonCreator
        public static TrackingStatusEnum fromString(String text) {
            for (TrackingStatusEnum e : values()) {
                if (e.value.equals(text) || e.name().equals(text))
                    return e;
            }
            return null;
        }
    }
}
