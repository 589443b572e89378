/*
 * The stored state of a tracked configuration file as the instance knows it.
 */
package com.draritra.sw.tracked_file.dto;

import com.draritra.sw.model.CmdbCiConfigFileTrackedModel;

import java.io.Serializable;

public class TrackedConfigFileDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long fileSize;
    private String hash;
    private String lastModified;
    private boolean unlimitedChanges;
    private RecentChangeDTOList recentChanges = new RecentChangeDTOList();
    private CmdbCiConfigFileTrackedModel.TrackingStatusEnum trackingStatus;

    public long getFileSize() { return fileSize; }
    public String getHash() { return hash; }
    public String getLastModified() { return lastModified; }
    public boolean isUnlimitedChanges() { return unlimitedChanges; }
    public RecentChangeDTOList getRecentChanges() { return recentChanges == null ? new RecentChangeDTOList() : recentChanges; }
    public CmdbCiConfigFileTrackedModel.TrackingStatusEnum getTrackingStatus() { return trackingStatus; }
}
