/*
 * Tracked file variant that never computes its own stamp. Its stamp is always empty, and the hash
 * it writes back is the stamp already held in its input properties. When the properties report
 * TooManyRecentChanges and the data map does not yet carry that status, it fetches the file
 * content through the command manager.
 */
package com.draritra.sw.tracked_file;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.model.CmdbCiConfigFileTrackedModel;

import java.io.Serializable;
import java.util.Map;

/**
 * Implementation for untouched tracked file
 */
public class UntouchedTrackedFile extends SaveContentTrackedFile {

  protected UntouchedTrackedFile(TrackedFileProperties properties) {
    super(properties);
  }

  @Override
  public void handleChangeCountLimit(ExecutionContext ctx) {
    // The parent handling runs first, so the status check below sees any changes the parent made
    // to the data map.
    super.handleChangeCountLimit(ctx);
    Map<String,Serializable> fileData = fInputProperties.getData();
    // The content is fetched only on the switch into TooManyRecentChanges. If the data map already
    // records that status as its value, nothing is read.
    if(CmdbCiConfigFileTrackedModel.TrackingStatusEnum.TooManyRecentChanges.equals(fInputProperties.getTrackingStatus()) && !CmdbCiConfigFileTrackedModel.TrackingStatusEnum.TooManyRecentChanges.getValue().equals(fileData.get("tracking_status"))) {
      String content = ctx.getCommandManager().getFile(fInputProperties.getFilePath(), ctx);
      fileData.put("content", content);
    }
  }

  @Override
  protected String calculateFileStamp(Map<String,Serializable> fileData, String salt) {
    // Empty regardless of the data or salt.
    return "";
  }

  @Override
  public void handleFileContent(ExecutionContext ctx) {
    Map<String,Serializable> fileData = fInputProperties.getData();
    // Only the precomputed stamp is published as "hash", and no file content is read here.
    fileData.put("hash",fInputProperties.getFileStamp());
  }

}
