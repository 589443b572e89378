/*
 * Arguments of GET_TRACKED_FILE: the tracked files to fetch.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.tracked_file.TrackedFileProperties;
import java.util.List;
public class TrackedFileCommandArguments extends BaseCommandArguments {

    private final List<TrackedFileProperties> trackedFilesProperties;

    public TrackedFileCommandArguments(ExecutionContext context, List<TrackedFileProperties> trackedFilesProperties) {
        super(context);
        this.trackedFilesProperties = trackedFilesProperties;
    }

    public List<TrackedFileProperties> getTrackedFilesProperties() {
        return trackedFilesProperties;
    }
}
