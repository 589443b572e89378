/*
 * A tracked file that reads the file's content through the command manager and stamps it with a
 * salted content hash. It keeps the content in the data only when the file changed or is already
 * marked TooManyRecentChanges.
 */
package com.draritra.sw.tracked_file;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.model.CmdbCiConfigFileTrackedModel;
import com.draritra.sw.util.DiscoveryHasherUtil;

import java.io.Serializable;
import java.util.Map;

/**
 * This class represents the case when the content of tracked file
 * is to be saved. This class saves the hash of the file and
 * its content.
 */
public class SaveContentTrackedFile extends TrackedFile {

    protected SaveContentTrackedFile(TrackedFileProperties properties) {
        super(properties, CmdbCiConfigFileTrackedModel.TrackingStatusEnum.ContentSaved);
    }

    @Override
    protected String calculateFileStamp(Map<String, Serializable> fileData, String salt) {
        String content = String.valueOf(fileData.get("content"));
        // Any change in content changes the stamp; size and last-modified time play no part. A
        // missing content entry hashes as the text null.
        return DiscoveryHasherUtil.hash(salt + content);
    }

    @Override
    public void handleFileContent(ExecutionContext ctx) {
        Map<String, Serializable> fileData = fInputProperties.getData();
        String content = ctx.getCommandManager().getFile(fInputProperties.getFilePath(), ctx);
        fileData.put("content", content);
        // The hash must be in the data before shouldKeepContent runs, since isChanged reads it
        // from there.
        String fileStamp = calculateFileStamp(fileData, fInputProperties.generateSalt());
        fileData.put("hash", fileStamp);

        // keep the content only if the file has changed or its status
        // is TooManyRecentChanges; otherwise drop it to save storage.
        if (!shouldKeepContent()) {
            fileData.remove("content");
        }
    }

    protected boolean shouldKeepContent() {
        return isChanged() ||
                CmdbCiConfigFileTrackedModel.TrackingStatusEnum.TooManyRecentChanges.equals(fInputProperties.getTrackingStatus());
    }

    @Override
    protected void handleChangeLimitExceeded() {
        // Clears the content and all stamp metadata, so the record keeps no change data for this
        // run; getRecentChangeDTO reads hash, file_size and last_modified before this is called.
        Map<String, Serializable> fileData = fInputProperties.getData();
        fileData.remove("content");
        fileData.remove("file_size");
        fileData.remove("hash");
        fileData.remove("last_modified");
    }
}
