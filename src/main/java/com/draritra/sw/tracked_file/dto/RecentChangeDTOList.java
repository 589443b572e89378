/*
 * The recent changes of a tracked file, oldest first, stored in the CI as a JSON list.
 */
package com.draritra.sw.tracked_file.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecentChangeDTOList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<RecentChangeDTO> changes = new ArrayList<RecentChangeDTO>();

    public RecentChangeDTOList() {
    }

    @JsonCreator
    public RecentChangeDTOList(List<RecentChangeDTO> changes) {
        if (changes != null)
            this.changes.addAll(changes);
    }

    @JsonValue
    public List<RecentChangeDTO> asList() {
        return changes;
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public RecentChangeDTO getLatest() {
        return changes.isEmpty() ? null : changes.get(changes.size() - 1);
    }

    /** Drops file data from every change; over the limit the latest change keeps it. */
    public void clearFileData(boolean keepLatest) {
        for (int i = 0; i < changes.size(); i++) {
            if (!(keepLatest && i == changes.size() - 1))
                changes.get(i).clearFileData();
        }
    }

    @Override
    public String toString() {
        return changes.toString();
    }
}
