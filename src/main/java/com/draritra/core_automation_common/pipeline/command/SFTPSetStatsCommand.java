/*
 * Pipeline command that sets the attributes of a remote file over SFTP (parameter "path").
 */
package com.draritra.core_automation_common.pipeline.command;

import com.draritra.core_automation_common.pipeline.ACommand;

public abstract class SFTPSetStatsCommand extends ACommand {
}
