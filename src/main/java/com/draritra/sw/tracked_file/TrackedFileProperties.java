/*
 * Properties of one tracked configuration file: path, data map sent to the instance, stored
 * stamp/size/last-modified, recent changes, tracking status and the size limits that apply.
 */
package com.draritra.sw.tracked_file;

import com.draritra.sw.model.CmdbCiConfigFileTrackedModel;
import com.draritra.sw.tracked_file.dto.RecentChangeDTOList;
import com.draritra.sw.tracked_file.dto.TrackedConfigFileDTO;

import java.io.Serializable;
import java.util.Map;

public interface TrackedFileProperties {
    String getFilePath();
    void setFilePath(String filePath);
    String getFileStamp();
    boolean isSaveContent();
    void setSaveContent(boolean saveContent);
    long getFileSize();
    Map<String, Serializable> getData();
    void setData(Map<String, Serializable> data);
    String generateSalt();
    RecentChangeDTOList getRecentChanges();
    CmdbCiConfigFileTrackedModel.TrackingStatusEnum getTrackingStatus();
    void setMaxFileSize(long maxFileSize);
    long getMaxFileSize();
    void setSimplifiedComparisonMinSize(long size);
    long getSimplifiedComparisonMinSize();
    boolean isUnlimitedChanges();
    void loadCurrentFileProperties(TrackedConfigFileDTO trackedConfigFile);
    String getLastModified();
}
