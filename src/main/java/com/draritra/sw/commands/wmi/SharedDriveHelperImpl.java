/*
 * SharedDriveHelper running the dir command with cmd.exe on the MID host.
 */
package com.draritra.sw.commands.wmi;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharedDriveHelperImpl implements SharedDriveHelper {

    private static final Pattern DIR_ON_SHARE = Pattern.compile("(?i)^\\s*dir\\s+(.*?)\"?((?:(?<=\")\\\\\\\\[^\\\\\"]+\\\\[^\"]*|(?<!\")\\\\\\\\[^\\\\\"]+\\\\[^\"\\s]*))\"?(.*)$");

    @Override
    public Matcher isDirCommandOnSharedDrive(String command) {
        if (command == null)
            return null;
        Matcher m = DIR_ON_SHARE.matcher(command);
        return m.matches() ? m : null;
    }

    @Override
    public String runDirCommandOnSharedDrive(String command, ExecutionContext ctx) {
        return runLocal(command);
    }

    /** Runs the dir command with /a (all files, hidden ones too) added. */
    @Override
    public String runDirCommandWithAdditionalFlagsOnSharedDrive(String command, Matcher matcher) {
        return runLocal("dir /a " + matcher.group(1) + "\"" + matcher.group(2) + "\"" + matcher.group(3));
    }

    private static String runLocal(String command) {
        try {
            Process p = new ProcessBuilder("cmd.exe", "/c", command).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
            }
            int rc = p.waitFor();
            String text = new String(out.toByteArray(), Charset.defaultCharset());
            if (rc != 0)
                throw new CommandFailureException(ExceptionCode.COMMAND_FAILED, "MID", command, text);
            return text;
        } catch (IOException e) {
            throw new CommandFailureException(e, ExceptionCode.COMMAND_FAILED, "MID", command, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CommandFailureException(e, ExceptionCode.COMMAND_FAILED, "MID", command, "interrupted");
        }
    }
}
