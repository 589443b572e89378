/*
 * Turns the SSH command into a long-running probe by wrapping it in the wrapper script loaded from
 * the probe resource lr.sh. preProcess marks the probe as long running; renderScripts, reached
 * from the parent's probeWithSNC, inlines each referenced script into the wrapper as a heredoc and
 * rewrites the command to run those files from $TMPDIR. It then places the command in the wrapper
 * and hands the wrapper to the parent's renderScripts as the only script. The id substituted into
 * the wrapper is the ssh_long_id parameter or a generated one.
 */
package com.quavonia.mid.probe;

import com.glide.util.Guid;
import com.glide.util.StringUtil;
import com.quavonia.mid.priv_command.PrivilegedCommandProvider;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.snc_ssh.PrivilegedCommandRequest;
import com.quavonia.mid.snc_ssh.SNC_SSHConfig;
import com.quavonia.mid.snc_ssh.SNC_SSHSession;
import com.quavonia.mid.snc_ssh.ShellScript;
import com.quavonia.mid.snc_ssh.ShellUtil;
import com.draritra.automation_common.integration.exceptions.InvalidComponentParameterException;
import com.draritra.automation_common.integration.exceptions.SSHInvalidSessionException;
import com.draritra.automation_common.integration.exceptions.SSHScriptTransferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

final public class SSHCommandLong extends SSHCommand {
    final private static String ADDITIONAL_FILES_TAG = "%ADDITIONALFILES_ADD%";
    final private static String REMOVE_FILES_TAG = "%ADDITIONALFILES_REMOVE%";
    final private static String COMMAND_TAG = "%SNCCOMMAND%";
    final private static String SSH_ID_TAG = "%SSH_LONG_ID%";
    final private static String SCRIPT_NAME_TAG = "_marker";

    public SSHCommandLong(Map<String, String> parameters) {
        super(parameters);
    }

    public SSHCommandLong(Map<String, String> parameters, PrivilegedCommandProvider privProvider) {
        super(parameters, privProvider);
    }

    @Override
    public void preProcess() {
        // mark the probe as long running and set its sensor
        setParameter("long_runner", "true");
        setParameter("long_sensor", "new DiscoveryLongRunner().start();");
    }

    @Override
    protected void renderScripts(ShellUtil su, StringBuilder command,
            SNC_SSHSession session, List<ShellScript> scripts,
            SNC_SSHConfig sshConfig, PrivilegedCommandRequest pcr) throws SSHScriptTransferException, SSHInvalidSessionException, InvalidComponentParameterException
    {
        // lr script is the wrapper script to be executed. The command is
        // placed into it at the command tag
        StringBuilder lrScript;
        try {
            // A read failure sets an error and returns with the command untouched, so probeWithSNC sees
            // the error and skips execution.
            lrScript = new StringBuilder(FileUtils.readFileToString(FileSystem
                    .get().getProbeResource("lr.sh")));
        } catch (IOException e) {
            setError("Unable to load long running wrapper script: "
                    + e.getMessage());
            return;
        }

        // Each script is inserted just before the tag, so several scripts end up in list order
        // with the tag still after them.
        for (ShellScript script : scripts) {
            String scriptName = script.getName();

            // insert the script inline into the wrapper script at the
            // additional files tag
            lrScript.insert(lrScript.indexOf(ADDITIONAL_FILES_TAG),
                    createInlineScript(scriptName, script.getScript()
                            .toString()));

            // TMPDIR is defined in the lr script
            lrScript.insert(lrScript.indexOf(REMOVE_FILES_TAG), "rm -f $TMPDIR/"
                    + scriptName + "\n");

            // replace the script reference in the command with a call of
            // its executable on the file in TMPDIR
            String scriptMatch = script.getOriginalMatch();
            // Only the first occurrence of the script reference in the command is rewritten.
            int scriptOffset = command.indexOf(scriptMatch);

            StringBuilder exec = new StringBuilder(script.getExecutable())
            .append(" $TMPDIR/").append(
                    scriptName);

            command.replace(scriptOffset,
                    scriptOffset + scriptMatch.length(), exec.toString());
        }

        // clean up tags
        removeFirst(lrScript, ADDITIONAL_FILES_TAG);
        removeFirst(lrScript, REMOVE_FILES_TAG);

        // insert the command at the command tag
        int offset = lrScript.indexOf(COMMAND_TAG);
        lrScript.replace(offset, offset + COMMAND_TAG.length(),
                command.toString());

        // use the given ssh_long_id or generate a new one
        String sshLongId = getParameters().get("ssh_long_id");
        if (StringUtil.nil(sshLongId)) {
            sshLongId = Guid.generate(this);
        }
        // Every occurrence of the id tag in the wrapper gets the same id.
        lrScript = new StringBuilder(lrScript.toString().replaceAll(SSH_ID_TAG,
                sshLongId));

        // the wrapper script becomes the only script, and the command just runs it
        List<ShellScript> scriptsOut = new ArrayList<ShellScript>();
        scriptsOut.add(new ShellScript(COMMAND_TAG, "sh", "lr_" + sshLongId
                + ".sh", lrScript));

        // The command shrinks to the tag, so the parent's rendering deals only with the wrapper
        // named lr_<id>.sh.
        command.replace(0, command.length(), COMMAND_TAG);

        // Set before the parent renders, so the run is not detached.
        sshConfig.setRunDetached(false);

        // The parent also applies the shell check and the whole-command sudo handling to the
        // wrapper.
        super.renderScripts(su, command, session, scriptsOut, sshConfig, pcr);

        // record whether the whole command runs privileged
        setParameter("complete_must_sudo", Boolean.toString(pcr.isWholeCommandPrivileged()));
    }

    private void replaceFirst(StringBuilder haystack, String needle,
            String replaceWith)
    {
        // Acts only on the first occurrence of the needle.
        int offset = haystack.indexOf(needle);
        haystack.replace(offset, offset + needle.length(), replaceWith);
    }

    private void removeFirst(StringBuilder soup, String fly) {
        replaceFirst(soup, fly, "");
    }

    /**
     * Example: name "a.sh" gives "sed 's/^   //' >a.sh << 'a.sh_marker'", then the script, then
     * "a.sh_marker". The quoted delimiter stops the shell from expanding the body, and sed strips
     * three leading spaces from each line as it writes the file.
     */
    private String createInlineScript(String name, String script) {
        StringBuilder sb = new StringBuilder()
        .append("sed 's/^   //' >").append(name).append(" << '")
        .append(name).append(SCRIPT_NAME_TAG).append("'\n")
        .append(script).append("\n")
        .append(name).append(SCRIPT_NAME_TAG).append("\n\n");

        return sb.toString();
    }
}
