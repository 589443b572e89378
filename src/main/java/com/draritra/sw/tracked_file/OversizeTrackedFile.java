/*
 * An ignored-content file marked ExceedingMaxSize: it hashes size and last-modified time like its
 * parent, then logs the file size and the limit.
 */
package com.draritra.sw.tracked_file;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.model.CmdbCiConfigFileTrackedModel;

/**
 * This class represents the case when file size
 * exceeds max-file-size
 */
public class OversizeTrackedFile extends IgnoredContentTrackedFile {
    private static DiscoLog fLog = DiscoLog.getLogger(OversizeTrackedFile.class);

    protected OversizeTrackedFile(TrackedFileProperties properties) {
        super(properties, CmdbCiConfigFileTrackedModel.TrackingStatusEnum.ExceedingMaxSize);
    }

    @Override
    public void handleFileContent(ExecutionContext ctx) {
        // The parent call sets the hash; this class only adds a debug message.
        super.handleFileContent(ctx);
        String filePath = fInputProperties.getFilePath();
        String fileSize = String.valueOf(fInputProperties.getData().get("file_size"));
        fLog.debugex(String.format("Size of file %s (%s) exceeds the maximum defined (%s).",
                                  filePath, fileSize, fInputProperties.getMaxFileSize()));
    }
}
