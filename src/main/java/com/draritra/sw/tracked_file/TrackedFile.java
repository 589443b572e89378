/*
 * Base for the tracked-file variants. create picks a variant from the properties,
 * handleFileContent writes the current hash into the shared data map, and handleChangeCountLimit
 * compares that hash with the previous stamp, enforces the change-count limit and writes
 * recent_changes back as JSON. All state lives in the properties' data map, so handleFileContent
 * must run before handleChangeCountLimit for isChanged to see the new hash. One timestamp, taken
 * at construction unless setTimestamp replaces it, marks both the limit check and the recorded
 * change.
 */
package com.draritra.sw.tracked_file;

import com.glide.util.StringUtil;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.model.CmdbCiConfigFileTrackedModel;
import com.draritra.sw.tracked_file.dto.ChangeCountLimitDTO;
import com.draritra.sw.tracked_file.dto.FileTrackingInfoDTO;
import com.draritra.sw.tracked_file.dto.RecentChangeDTO;
import com.draritra.sw.tracked_file.dto.RecentChangeDTOList;
import com.draritra.sw.util.JsonSerializer;

import java.io.Serializable;
import java.util.Map;

/**
 * This abstract class represents a tracked file in CI Discovery.
 * A tracked file can only retrieve its name, its content and
 * its file stamp, with which it can determine if its content
 * has changed since the previous discovery run or not.
 * It can also determine if it should be handled depending
 * on how many changes it has had over a given period
 * (set by change-count-limit).
 * <p/>
 * For some implementations of TrackedFile (non-abstract classes),
 * please see {@link IgnoredContentTrackedFile},
 * {@link OversizeTrackedFile}, {@link SaveContentTrackedFile} and
 * {@link UntouchedTrackedFile}.
 */
public abstract class TrackedFile {
    /** current file properties */
    protected TrackedFileProperties fInputProperties;
    private static DiscoLog fLog = DiscoLog.getLogger(TrackedFile.class);
    /** timestamp of calculating if the tracked file is changed */
    private long fTimestamp = System.currentTimeMillis();

    /**
     * creates and sets the current tracking status of the file  
     */
    protected TrackedFile(TrackedFileProperties properties, CmdbCiConfigFileTrackedModel.TrackingStatusEnum trackingStatus) {
        // The status goes into the data map at construction, so the properties must already hold a
        // data map; handleChangeCountLimit may later overwrite it with TooManyRecentChanges.
        properties.getData().put("tracking_status", trackingStatus.getValue());
        fInputProperties = properties;
    }

    /**
     * This method returns the file stamp from the given properties.
     *
     * @param attrs
     *              Map with of the attributes of the tracked file,
     *              including content, file_size, last_modified, etc.
     * @param salt
     *              a salt that is added to the file content,
     *              size or lmt.
     * @return the file stamp
     */
    protected abstract String calculateFileStamp(Map<String, Serializable> attrs, String salt);

    /**
     * handles the content of a file (if required with the method)
     * and sets the hash of the file.
     *
     * @param ctx
     */
    public abstract void handleFileContent(ExecutionContext ctx);

    /**
     * Set the tracking status of the file.
     *
     * @param trackingStatus
     */
    private void setTrackingStatus(CmdbCiConfigFileTrackedModel.TrackingStatusEnum trackingStatus) {
        fInputProperties.getData().put("tracking_status", trackingStatus.getValue());
    }

    /**
     * This method checks if the file has changed since
     * the last discovery run. if a previous hash does not exist, true is returned.
     */
    protected boolean isChanged() {
        String currFileStamp = (String) fInputProperties.getData().get("hash");
        String prevFileStamp = fInputProperties.getFileStamp();
        // isNew is tested first, so a missing previous stamp returns true before equals could be
        // called on null; a missing current hash counts as a change.
        return isNew() || !prevFileStamp.equals(currFileStamp);
    }

    /** Returns true if this is the first appearance of the file */
    private boolean isNew() {
        return StringUtil.nil(fInputProperties.getFileStamp());
    }

    /**
     * if change_count_limit column is defined for this tracked file,
     * this method checks whether it should be updated by this discovery
     * run according to the limit.
     * If the tracked file has too many changes recently (according to
     * change_count_limit) this method will override the "tracking status"
     * to "Too many recent changes" and prevent its content, hash, file_size
     * and last_modified from being saved in the CI record.
     */
    public void handleChangeCountLimit(ExecutionContext ctx) {
        // Files with unlimited changes return before recent_changes is touched.
        if (fInputProperties.isUnlimitedChanges()) {
            fLog.debug(String.format("File %s is defined with unlimited_changes=true", fInputProperties.getFilePath()));
            return;
        }

        RecentChangeDTOList recentChanges = fInputProperties.getRecentChanges();
        FileTrackingInfoDTO fileTrackingInfo = ctx.getFileTrackingInfo();
        ChangeCountLimitDTO cclDto = fileTrackingInfo == null ? null : fileTrackingInfo.getChangeCountLimitDto();

        // Without a change-count limit in the context, recent_changes is also left untouched.
        if (cclDto == null) { return; }

        boolean isChanged = this.isChanged();
        boolean isExceedingLimit = false;

        // check the limit when the file changed or is already marked TooManyRecentChanges
        if (!isNew() && (isChanged || CmdbCiConfigFileTrackedModel.TrackingStatusEnum.TooManyRecentChanges.equals(fInputProperties.getTrackingStatus()))) {
            // By default the recorded change carries only the timestamp.
            RecentChangeDTO recentChange = new RecentChangeDTO(fTimestamp);
            isExceedingLimit = cclDto.isExceedingLimit(recentChanges, fTimestamp);
            if (isExceedingLimit) {
                fLog.debugex(String.format("Too many recent changes to %s have occured (more than %d changes in the last %d days)",
                                          fInputProperties.getFilePath(), cclDto.getCount(), cclDto.getDays()));
                this.setTrackingStatus(CmdbCiConfigFileTrackedModel.TrackingStatusEnum.TooManyRecentChanges);
                // Over the limit, the recorded change carries the hash, size and last-modified
                // time instead. It is read before handleChangeLimitExceeded because
                // SaveContentTrackedFile removes those fields there.
                recentChange = this.getRecentChangeDTO();
                handleChangeLimitExceeded();
            }
            if (isChanged) {
                // Only a real change is pushed; a file kept in TooManyRecentChanges with an
                // unchanged hash is checked again but adds no entry.
                cclDto.pushChange(recentChanges, recentChange);
            }
        }

        recentChanges.clearFileData(isExceedingLimit);
        // Once a limit exists, the list is written back as JSON even when nothing was pushed.
        fInputProperties.getData().put("recent_changes", new JsonSerializer().toJson(recentChanges.asList()));
    }

    /**
     * creates the appropriate tracked file class according to
     * the tracked file properties
     * @param properties
     */
    public static TrackedFile create(TrackedFileProperties properties) {
        // Order matters: a file whose content is not saved is never treated as oversize, and an
        // oversize file never gets the simplified comparison.
        if (!properties.isSaveContent()) {
            return new IgnoredContentTrackedFile(properties);
        }

        if (isOversizeTrackedFile(properties)) {
            return new OversizeTrackedFile(properties);
        }

        if (isSimplifiedComparison(properties)) {
            return new UntouchedTrackedFile(properties);
        }

        return new SaveContentTrackedFile(properties);
    }

    private static boolean isOversizeTrackedFile(TrackedFileProperties properties) {
        // if MID failed to retrieve any file information
        if (properties.getData() == null) { return false; }

        // if MID failed to collect the file size
        Serializable fileSizeValue = properties.getData().get("file_size");
        String fileSize = fileSizeValue == null ? null : String.valueOf(fileSizeValue);
        if (StringUtil.nil(fileSize)) { return false; }

        // otherwise return if the file size exceeds the maximum
        return Long.parseLong(fileSize) > properties.getMaxFileSize();
    }

    /**
     * Returns true only when size and last-modified time both equal the previous values and the
     * size is at least the minimum. Example: previous size 5000, current size 5000, minimum 1000
     * and the same last_modified give true; any change in size gives false.
     */
    private static boolean isSimplifiedComparison(TrackedFileProperties properties) {
        // if there is no new file size
        Serializable fileSizeValue = properties.getData().get("file_size");
        String fileSizeStr = fileSizeValue == null ? null : String.valueOf(fileSizeValue);
        if (StringUtil.nil(fileSizeStr)) { return false; }

        // if the old file size is different from the current
        long curFileSize = Long.parseLong(fileSizeStr);
        if (properties.getFileSize() != curFileSize) { return false; }

        // if the size of file is below the minimum size
        if (curFileSize < properties.getSimplifiedComparisonMinSize()) { return false; }

        // if there is no new LMT
        String curLMT = String.valueOf(properties.getData().get("last_modified"));
        if (StringUtil.nil(curLMT)) { return false; }

        // save the content of the file if the LMT was updated
        return curLMT.equals(properties.getLastModified());
    }

    /**
     * handles various scenarios that has to do with exceeded the limit of changes
     * (e.g., can delete the content of file)
     */
    protected abstract void handleChangeLimitExceeded();

    /**
     * sets the timestamp of calculating the changes of files
     *
     * @param timestamp
     */
    protected void setTimestamp(long timestamp) { fTimestamp = timestamp; }

    /** gets the recent change DTO */
    private RecentChangeDTO getRecentChangeDTO() {
        // Builds the full change record from the current data; file_size is set only when it
        // was collected, whether stored as a String or as a number.
        RecentChangeDTO recentChange = new RecentChangeDTO();
        recentChange.setTimestamp(fTimestamp);

        Map<String, Serializable> fileData = fInputProperties.getData();
        recentChange.setHash((String) fileData.get("hash"));
        Serializable fileSizeValue = fileData.get("file_size");
        String fileSize = fileSizeValue == null ? null : String.valueOf(fileSizeValue);
        if (!StringUtil.nil(fileSize)) { recentChange.setFileSize(Long.parseLong(fileSize)); }
        recentChange.setLastModified((String) fileData.get("last_modified"));
        return recentChange;
    }
}
