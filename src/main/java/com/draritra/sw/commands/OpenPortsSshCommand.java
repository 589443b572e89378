/*
 * Base of the UNIX OPEN_PORTS commands; can upload a MID script file to /tmp on the target.
 */
package com.draritra.sw.commands;

import com.draritra.sw.commands.arguments.PortCommandArguments;
import com.draritra.sw.dto.CommunicationPortDTO;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.providers.SSHProvider;
import com.quavonia.mid.services.FileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public abstract class OpenPortsSshCommand extends SshCommand<Map<Integer, List<CommunicationPortDTO>>, PortCommandArguments> {

    @Override
    public CommandType<Map<Integer, List<CommunicationPortDTO>>, PortCommandArguments> getCommandType() {
        return CommandType.OPEN_PORTS;
    }

    /** Copies the MID script file to /tmp/<file name> on the target unless it is already there. */
    protected void checkAndUploadScriptFile(SSHProvider ssh, String scriptPath) {
        File file = FileSystem.get().getScript(scriptPath);
        String name = new File(scriptPath).getName();
        if (file == null)
            throw new CommandFailureException(ExceptionCode.CREATE_FILE_FAILED, name, ssh.getHostName(), "script not found on the MID");
        if ("yes".equals(ssh.execCommand("test -f /tmp/" + name + " && echo yes").trim()))
            return;
        String content;
        try {
            content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CommandFailureException(e, ExceptionCode.CREATE_FILE_FAILED, name, ssh.getHostName(), e.getMessage());
        }
        ssh.execCommand("cat > /tmp/" + name + " <<'MID_SCRIPT_EOF'\n" + content + "\nMID_SCRIPT_EOF");
    }
}
