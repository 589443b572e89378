/*
 * A tracked file whose stamp is a salted hash of size and last-modified time, so content is never
 * read and only metadata changes count as changes.
 */
package com.draritra.sw.tracked_file;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.model.CmdbCiConfigFileTrackedModel;
import com.draritra.sw.util.DiscoveryHasherUtil;

import java.io.Serializable;
import java.util.Map;

/**
 * This class represents the case when the content of tracked file
 * is not to be saved. This class saves the hash of the file
 * instead of its content.
 */
public class IgnoredContentTrackedFile extends TrackedFile {

    protected IgnoredContentTrackedFile(TrackedFileProperties properties, CmdbCiConfigFileTrackedModel.TrackingStatusEnum trackingStatus) {
        super(properties, trackingStatus);
    }

    protected IgnoredContentTrackedFile(TrackedFileProperties properties) {
        this(properties, CmdbCiConfigFileTrackedModel.TrackingStatusEnum.ContentNotSaved);
    }

    @Override
    protected String calculateFileStamp(Map<String, Serializable> fileData, String salt) {
        // Example: salt s, file_size 2048 and last_modified L hash the text s2048L; a missing
        // value contributes the text null.
        String fileSize = String.valueOf(fileData.get("file_size"));
        String lmt = String.valueOf(fileData.get("last_modified"));
        return DiscoveryHasherUtil.hash(salt + fileSize + lmt);
    }

    @Override
    public void handleFileContent(ExecutionContext ctx) {
        Map<String, Serializable> fileData = fInputProperties.getData();
        // Writes the stamp into the data map as hash, which isChanged later compares with the
        // previous stamp.
        String fileStamp = calculateFileStamp(fileData, fInputProperties.generateSalt());
        fileData.put("hash", fileStamp);
    }

    /**
     * Empty: file_size, hash and last_modified stay in the data even past the change limit, unlike
     * in SaveContentTrackedFile.
     */
    @Override
    protected void handleChangeLimitExceeded() { }
}
