/*
 * Holds the state of a single tracked configuration file. The path and the save-content flag are
 * kept in a shared attribute map (`fData`), and size, stamp, last-modified time, recent changes
 * and tracking status are kept in fields. `loadCurrentFileProperties` fills the fields from a
 * previously stored record. When that record is flagged TooManyRecentChanges, the latest recent
 * change overrides the stored size, stamp and time. `generateSalt` combines the size limit and the
 * save-content flag into a two-character string.
 */
package com.draritra.sw.tracked_file;

import com.google.common.collect.Maps;
import com.draritra.sw.model.CmdbCiConfigFileTrackedModel;
import com.draritra.sw.tracked_file.dto.RecentChangeDTO;
import com.draritra.sw.tracked_file.dto.RecentChangeDTOList;
import com.draritra.sw.tracked_file.dto.TrackedConfigFileDTO;

import java.io.Serializable;
import java.util.Map;

/**
 *
 * Default implementation for {@link TrackedFileProperties}
 *
 */
public class TrackedFilePropertiesImpl implements TrackedFileProperties {

  /**
   * Attribute map that holds "name" and "save_content" as strings. `setData` replaces the whole
   * map, so the path and save flag always follow whichever map was set last.
   */
  private Map<String,Serializable> fData = Maps.newHashMap();
  private String fFileStamp;
  private long fFileSize;
  private String fLastModified;
  private RecentChangeDTOList fRecentChanges = new RecentChangeDTOList();
  private CmdbCiConfigFileTrackedModel.TrackingStatusEnum fTrackingStatus;
  private long fMaxFileSize;
  private long fSimplifiedComparisonMinSize;
  private boolean fUnlimitedChanges;

  @Override
  public String getFilePath() {
    // `String.valueOf` of a missing entry gives the text "null", not a null reference.
    return String.valueOf(fData.get("name"));
  }

  @Override
  public void setFilePath(String filePath) {
    fData.put("name", filePath);
  }

  @Override
  public String getFileStamp() {
    return fFileStamp;
  }

  public void setFileStamp(String fileStamp) {
    fFileStamp = fileStamp;
  }

  @Override
  public boolean isSaveContent() {
    // The flag is stored as text, so any value other than a case-insensitive "true" reads as
    // false, including a missing entry.
    return Boolean.parseBoolean(String.valueOf(fData.get("save_content")));
  }

  @Override
  public void setSaveContent(boolean saveContent) {
    fData.put("save_content", String.valueOf(saveContent));
  }

  @Override
  public long getFileSize() {
    return fFileSize;
  }

  public void setFileSize(long fileSize) {
    fFileSize = fileSize;
  }

  @Override
  public Map<String,Serializable> getData() {
    return fData;
  }

  @Override
  public void setData(Map<String,Serializable> data) {
    fData = data;
  }

  @Override
  public String generateSalt() {
    // First character is "0" when the file exceeds the size limit, and the second is "1" when
    // content is saved. For example, size 2048, limit 1024 and save content gives "01".
    // `fMaxFileSize` defaults to 0, so any non-empty file counts as oversized until a limit is
    // set.
    return ( getFileSize() > getMaxFileSize() ? "0" : "1" ) + ( isSaveContent() ? "1" : "0");
  }

  public void setRecentChanges(RecentChangeDTOList recentChanges) {
    fRecentChanges = recentChanges;
  }

  @Override
  public RecentChangeDTOList getRecentChanges() {
    return fRecentChanges;
  }

  public void setTrackingStatus(
      CmdbCiConfigFileTrackedModel.TrackingStatusEnum trackingStatus) {
    fTrackingStatus = trackingStatus;
  }

  @Override
  public CmdbCiConfigFileTrackedModel.TrackingStatusEnum getTrackingStatus() {
    return fTrackingStatus;
  }

  @Override
  public void setMaxFileSize(long maxFileSize) {
    fMaxFileSize = maxFileSize;
  }

  @Override
  public long getMaxFileSize() {
    return fMaxFileSize;
  }

  @Override
  public void setSimplifiedComparisonMinSize(long simplifiedComparisonMinSize) {
    this.fSimplifiedComparisonMinSize = simplifiedComparisonMinSize;
  }

  @Override
  public long getSimplifiedComparisonMinSize() {
    return fSimplifiedComparisonMinSize;
  }

  @Override
  public boolean isUnlimitedChanges() {
    return fUnlimitedChanges;
  }

  public void setUnlimitedChanges(boolean unlimitedChanges) {
    fUnlimitedChanges = unlimitedChanges;
  }

  @Override
  public void loadCurrentFileProperties(TrackedConfigFileDTO trackedConfigFile) {
    // A null record leaves every field unchanged.
    if(trackedConfigFile != null) {
      fRecentChanges = trackedConfigFile.getRecentChanges();
      fTrackingStatus = trackedConfigFile.getTrackingStatus();
      fUnlimitedChanges = trackedConfigFile.isUnlimitedChanges();
      // Must run after the status and recent changes are assigned, because the helper reads both
      // fields. The stored record's size, hash and time are used only when the helper declines.
      boolean isDataSet = setFileDataFromRecentChange();
      if (!isDataSet) {
        fFileSize = trackedConfigFile.getFileSize();
        fFileStamp = trackedConfigFile.getHash();
        fLastModified = trackedConfigFile.getLastModified();
      }
    }
  }

  /**
   * When there are too many recent changes, the latest change is taken as the current state of the file.
   * @return true if file data was set from the most recent change, false otherwise.
   */
  private boolean setFileDataFromRecentChange() {
    // Any status other than TooManyRecentChanges, including null, keeps the stored record values.
    if (!CmdbCiConfigFileTrackedModel.TrackingStatusEnum.TooManyRecentChanges.equals(fTrackingStatus)) {
      return false;
    }
    if (fRecentChanges.isEmpty()) {
      return false;
    }
    RecentChangeDTO lastChange = fRecentChanges.getLatest();
    // A latest change that cannot be compared is ignored, and the caller falls back to the stored
    // record.
    if (!lastChange.isValidForComparison()) {
      return false;
    }
    fFileSize = lastChange.getFileSize();
    fFileStamp = lastChange.getHash();
    fLastModified = lastChange.getLastModified();
    return true;
  }

  @Override
  public String getLastModified() {
    return fLastModified;
  }

  public void setLastModified(String lastModified) {
    fLastModified = lastModified;
  }

  @Override
  public String toString() {
    // File path comes from the data map, so it prints "null" when no name was set.
    return String.format("File Path=%s ; File stamp=%s ; File size=%s ; File last modified=%s ; Save Content=%s ;Recent Changes=%s ; Tracking Status=%s", getFilePath(), fFileStamp, fFileSize, fLastModified, isSaveContent(), fRecentChanges, fTrackingStatus);
  }
}
