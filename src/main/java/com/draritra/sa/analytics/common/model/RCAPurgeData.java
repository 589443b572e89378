/*
 * Observations the instance asks to purge, by observation id.
 */
package com.draritra.sa.analytics.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class RCAPurgeData {
    private List<String> fObservationIds = new ArrayList<String>();

    public List<String> getObservationIds() { return fObservationIds; }
    public void setObservationIds(List<String> ids) { fObservationIds = ids == null ? new ArrayList<String>() : ids; }

    /** Valid when it names at least one observation and every id is a plain name, not a path. */
    @JsonIgnore
    public boolean isValid() {
        if (fObservationIds.isEmpty())
            return false;
        for (String id : fObservationIds)
            if (id == null || id.trim().isEmpty() || id.contains("/") || id.contains("\\") || id.contains(".."))
                return false;
        return true;
    }
}
