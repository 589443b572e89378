/*
 * Base of probes that run generated scripts on the MID host: the script generator (a MID script
 * include named by fScriptGenerator, evaluated with this probe as g_probe) hands each script text to
 * addScript; probe() writes them to temporary files with fExtension, runs each through runScript,
 * reports the joined standard output as the probe output and the error output (after
 * processError) as the probe error, keeps both as the ScriptResult of the run, and finally
 * deletes the files through cleanupScripts.
 */
package com.quavonia.mid.probe;

import com.glide.util.ProcessRunner;
import com.glide.util.StringUtil;
import com.quavonia.mid.script.MIDScriptIncludes;
import com.quavonia.mid.services.FileSystem;
import com.draritra.automation_common.integration.exceptions.InvalidCommandException;
import com.draritra.automation_common.mid.toolkit.api.ScriptResult;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScriptRunner extends AProbe {
    private static final Logger fLogger = LoggerFactory.getLogger(ScriptRunner.class);

    /** Name of the script include that generates the scripts to run. */
    protected String fScriptGenerator = "GenerateWMIScriptJS";
    /** File extension of the generated script files. */
    protected String fExtension = ".js";

    private final List<String> fScriptContents = new ArrayList<>();
    private boolean fAuthError;
    private ScriptResult fScriptResult;

    public ScriptRunner(Map<String, String> parameters) {
        super(parameters);
    }

    /** Called by the script generator for every script it produces. */
    public void addScript(String content) {
        fScriptContents.add(content);
    }

    @Override
    public void probe() throws InvalidCommandException {
        runner();
    }

    /**
     * Marks the result as failed through authentication (an auth_error element), so the instance
     * can tell a credential problem from other errors.
     */
    public void setAuthError(boolean authError) {
        if (authError && !fAuthError)
            createElement("auth_error", "true");
        fAuthError = authError;
    }

    /** Generates, runs and cleans up the scripts; subclasses may replace the whole run. */
    public void runner() throws InvalidCommandException {
        ArrayList files = getScriptsToRun();
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        try {
            for (Object o : files) {
                ProcessRunner pr = runScript((File) o);
                if (pr == null)
                    continue;
                String output = StringUtil.join(pr.getOutputLines(), "\n");
                if (StringUtil.notNil(output))
                    out.append(out.length() > 0 ? "\n" : "").append(output);
                String error = StringUtil.join(pr.getErrorLines(), "\n");
                if (StringUtil.notNil(error)) {
                    err.append(err.length() > 0 ? "\n" : "").append(error);
                    setError(processError(error));
                }
            }
            createOutputResult(out.toString());
        } finally {
            fScriptResult = new ScriptResult(out.toString(), err.toString());
            cleanupScripts(files);
        }
    }

    /** Joined standard output and error of the scripts of the last run; null before a run. */
    public ScriptResult getScriptResult() {
        return fScriptResult;
    }

    /**
     * Runs the generator and writes every generated script (after processContent) to a temporary
     * file; returns the files in generation order.
     */
    protected ArrayList getScriptsToRun() {
        ArrayList files = new ArrayList();
        fScriptContents.clear();
        if (StringUtil.nil(fScriptGenerator) || !new MIDScriptIncludes().isScriptInclude(fScriptGenerator))
            return files;
        callScriptObject(fScriptGenerator, "generate", new Object[] { this });
        for (String content : fScriptContents) {
            try {
                files.add(createTempFile(null, processContent(content)));
            } catch (IOException e) {
                fLogger.error("Failed to write script file", e);
                setError("Failed to write script file: " + e.getMessage());
            }
        }
        return files;
    }

    /** Runs one script file locally with the interpreter its extension calls for. */
    public ProcessRunner runScript(File file) {
        String path = "\"" + file.getAbsolutePath() + "\"";
        String command;
        if (file.getName().endsWith(".js") || file.getName().endsWith(".vbs"))
            command = "cscript //nologo " + path;
        else if (file.getName().endsWith(".ps1"))
            command = "powershell -NonInteractive -ExecutionPolicy Bypass -File " + path;
        else
            command = path;
        ProcessRunner pr = new ProcessRunner();
        pr.runCommand(FileSystem.get().getProbeResourceDir(), command);
        return pr;
    }

    public void cleanupScripts(ArrayList files) {
        for (Object o : files)
            cleanupScript((File) o);
    }

    public void cleanupScript(File file) {
        if (file != null && file.exists() && !file.delete())
            fLogger.warn("Could not delete script file " + file);
    }

    /** Writes content to a new temporary script file (UTF-8, fExtension) named after name. */
    protected File createTempFile(String name, String content) throws IOException {
        String base = name == null ? "" : name.replaceAll("\\.[^.]*$", "");
        File f = File.createTempFile((base.length() < 3 ? "mid_script_" : base) + "_", fExtension, FileSystem.get().getWorkDir());
        FileUtils.writeStringToFile(f, content, StandardCharsets.UTF_8);
        return f;
    }

    /** Adjusts a generated script's text before it is written; unchanged by default. */
    protected String processContent(String content) {
        return content;
    }

    /** Adjusts the error output of a script before it is reported; unchanged by default. */
    protected String processError(String content) {
        return content;
    }

    /** True when the probe's source is an address of the MID host itself. */
    protected boolean isLocalhost() {
        String source = getSource();
        if (StringUtil.nil(source))
            return true;
        try {
            InetAddress addr = InetAddress.getByName(source);
            return addr.isLoopbackAddress() || NetworkInterface.getByInetAddress(addr) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
