/*
 * Pipeline command that lists a remote directory over SFTP (parameter "path").
 */
package com.draritra.core_automation_common.pipeline.command;

import com.draritra.core_automation_common.pipeline.ACommand;

public abstract class SFTPListDirectoryCommand extends ACommand {
}
