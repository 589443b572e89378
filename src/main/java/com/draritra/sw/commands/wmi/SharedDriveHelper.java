/*
 * Runs "dir" commands whose path is a UNC share (\\server\share\...) from the MID host, which
 * reaches the share directly, instead of through the target.
 */
package com.draritra.sw.commands.wmi;

import com.draritra.sw.context.ExecutionContext;

import java.util.regex.Matcher;

public interface SharedDriveHelper {
    /** A matcher over the command when it is a dir command on a UNC path, else null. */
    Matcher isDirCommandOnSharedDrive(String command);

    String runDirCommandOnSharedDrive(String command, ExecutionContext ctx);

    String runDirCommandWithAdditionalFlagsOnSharedDrive(String command, Matcher matcher);
}
