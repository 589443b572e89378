/*
 * The tracked files resolved for the CIs of a run, one record per CI.
 */
package com.draritra.sw.tracked_file.process;

import java.util.ArrayList;
import java.util.List;

public class TrackedFileResolutionResult {

    private final List<TrackedFileResolutionRecord> resolutionRecords = new ArrayList<TrackedFileResolutionRecord>();

    public List<TrackedFileResolutionRecord> getResolutionRecords() {
        return resolutionRecords;
    }
}
