/*
 * Runs file tracking after a horizontal pattern identified its CIs: resolves the tracked files
 * of each CI and retrieves them into file CIs related to their CI. Does nothing when the probe
 * sent no file tracking information.
 */
package com.draritra.sw.tracked_file.process;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.log.DiscoLog;

public class FileTrackingExecutor {

    private static final DiscoLog log = DiscoLog.getLogger(FileTrackingExecutor.class);

    public void execute(ExecutionContext ctx) {
        if (ctx.getFileTrackingInfo() == null)
            return;
        TrackedFileResolutionResult result = new TrackedFileResolver().resolveTrackedFiles(ctx);
        log.debugex("Tracked files resolved for " + result.getResolutionRecords().size() + " CIs");
        new TrackedFileRetriever().retrieveTrackedFiles(result, ctx);
    }
}
