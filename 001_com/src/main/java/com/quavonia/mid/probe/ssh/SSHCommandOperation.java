/*
 * Runs a command over SSH, or as a local process when the target is this machine and SSH_LOCAL is
 * off, after rewriting the command. setupCommand first fills ${name} parameters. It then stores a
 * long-running command, wrapped in the lr.sh library script, or a multi-line command, as a
 * parameter referenced by "sh ${file:...}". Last, each ${file:name} is replaced with the path of a
 * temp file holding that parameter's text, copied to /tmp through SSHPutFileOperation on remote
 * hosts. runCommand then picks plain execution, a terminal, or sudo in a terminal. cleanup, run
 * from operation's finally block, deletes each copied file.
 */
package com.quavonia.mid.probe.ssh;

import com.glide.communications.SSHTerminal;
import com.glide.util.FileUtil;
import com.glide.util.Guid;
import com.glide.util.Log;
import com.glide.util.ParamString;
import com.glide.util.ProcessRunner;
import com.glide.util.StringUtil;
import com.quavonia.mid.probe.ISSHConstants;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.FileSystem;
import com.draritra.commons.MIDConfigParameter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SSHCommandOperation extends ASSHOperation implements ISSHConstants
{
    /**
     * Matches the first ${file:name} (lazy prefix); DOTALL lets it span multi-line commands.
     */
    protected static Pattern REGEX_FILE_NAME =
            Pattern.compile("^(.*?)\\$\\{file:(.*?)\\}(.*)$", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Matches the first ${name} whose name does not start with "file:".
     */
    protected static Pattern REGEX_SIMPLE_PARAM =
            Pattern.compile("^(.*?)\\$\\{(?!file:)(.*?)\\}(.*)$", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Greedy prefix, so it matches the last ${sudo:command} in the text.
     */
    protected static Pattern REGEX_FILE_SUDO_PARAM =
            Pattern.compile("^(.*)\\$\\{sudo:(.*?)\\}(.*)$", Pattern.DOTALL | Pattern.MULTILINE);
    protected static final String TMP_DIR = "/tmp/";
    protected static final String DEFAULT_RM_CMD = "/bin/rm -f";
    /**
     * '@' is replaced with a parameter name, for example "sh ${file:multiline_cmd}", which
     * handleRemoteScripts later turns into a script path.
     */
    protected static final String SHELL_PROTO = "sh ${file:@}";
    protected static final String LONG_RUNNER_PARAM = "long_runner";
    protected static final String MULTILINE_CMD_PARAM = "multiline_cmd";
    /**
     * Set once a ${sudo:...} marker in a script has been rewritten; passed to executeSudoCommand
     * so the terminal expects the prompt from inside the script.
     */
    protected boolean fIsSudoInScript;

    // this is the command to run
    protected String fCommand;
    protected String fOutput;
	
    // list of files copied to a remote client
    protected ArrayList fCopiedFiles = new ArrayList();;
    
    public SSHCommandOperation(SSHConfig config)
    {
        super(config);
    }
    
    /**
     * cleanup runs in finally, so temp files are removed even when setup returns false or an
     * exception propagates to run.
     */
    protected boolean operation() throws IOException
    {
        try
        {
            if (!setupCommand())
                return false;

            return runCommand(fConfig.isMustSudo());
        }
        finally
        {
            cleanup();
        }
    }

    /**
     * Order matters: plain parameters are filled before wrapping, so they reach the wrapped text,
     * and file references are resolved last because wrapping itself creates a ${file:...}
     * reference.
     */
    private boolean setupCommand() throws IOException
    {
        if (!skipSimpleParameterSubstitution())
            if (!handleSimpleParameterSubstitution())
                return false;

        if (fConfig.isLongRunner())
            handleLongRunningCommand();
        else if (isMultilineCommand())
            handleMultilineCommand();

        return handleRemoteScripts();
    }

    private boolean skipSimpleParameterSubstitution()
    {
        String param = fConfig.getParameters().get("skip_simple_parameter_substitution");
        return "true".equalsIgnoreCase(param);
    }

    /**
     * Commands for a local address run through ProcessRunner unless SSH_LOCAL forces SSH even to
     * localhost.
     */
    private boolean runCommand(boolean mustSudo)
    {       
        debug("Running command via SSH: " + fCommand);

        if (!Config.get().getBooleanProperty(MIDConfigParameter.SSH_LOCAL, false) && isLocalhost())
            return runCommandLocally();
        else
            return runCommandRemotely(mustSudo);
    }

    private boolean runCommandRemotely(boolean mustSudo)
    {
        boolean isRoot = "root".equals(fConnection.getCredential().getUsername());

        // Plain execution is used when no terminal is requested and either the login is root or
        // sudo isn't needed; all other cases go through an interactive terminal.
        if (!fConfig.isRunInTerminal() && (isRoot || !mustSudo))
            fOutput = fConnection.getClient().executeCommand(fCommand);
        else
        {
            // todo change this to SSHClient.getTerminal so we get synchronization...  requires changes in SSHClient for sudoPwd
            // todo should set the terminal type
              
            SSHTerminal term = fConnection.getTerminal();
            // Without a terminal, or after a client error, returns the client's recorded error
            // state instead of running.
            if (term == null || fConnection.getClient().hasError())
                return isOperationOK();

            long delay = Config.get().getLongProperty(MIDConfigParameter.SSH_INITIAL_DELAY_MS);
            if (delay > 0)
            {
                try { Thread.sleep(delay); } catch (InterruptedException ee) {}
            }
            
            if (Config.get().getBooleanProperty(MIDConfigParameter.SSH_SUPPRESS_HISTORY, false))
                term.suppressHistory();

            term.setPreserveSudoEnvironment(Config.get().getBooleanProperty(MIDConfigParameter.SSH_SUDO_PRESERVE_ENVIRONMENT, false));
            if (StringUtil.notNil(fConfig.getPathOverride()))
                term.setExpandedPath(fConfig.getPathOverride());
            term.setPath(fConfig.isPath());
            
            if (mustSudo)
                fOutput = term.executeSudoCommand(fCommand, fConnection.getCredential().getPassword(), fIsSudoInScript);
            else
                fOutput = term.executeCommand(fCommand);
        }
        return isOperationOK();
    }

    /**
     * Output is stdout lines, a newline, then stderr lines: stdout ["a","b"] and stderr [] give
     * "a\nb\n". The result is true whatever the process printed.
     */
    private boolean runCommandLocally()
    {
        ProcessRunner pr = new ProcessRunner();
        if (StringUtil.notNil(fConfig.getPathOverride()))
            pr.addToPathEnvironmentVariable(fConfig.getPathOverride());
        pr.runCommand(fCommand);
        ArrayList stdout = pr.getOutputLines();
        ArrayList stderr = pr.getErrorLines();
        fOutput = StringUtil.join(stdout, "\n") + "\n" + StringUtil.join(stderr, "\n");
        return true;
    }
    
    private void cleanup()
    {
        ArrayList tempFiles = fCopiedFiles;
        for (int i = 0; i < tempFiles.size(); i++)
        {
            File tempFile = (File) tempFiles.get(i);
            removeFile(tempFile);
        }
    }

    /**
     * Reuses fCommand and runCommand to run rm without sudo, so the command text is overwritten,
     * while the command's output is saved and restored. The previous message is captured first
     * because runCommand's isOperationOK replaces fErrorMsg; prior "x" and rm error "y" give
     * "x\ny".
     */
    private void removeFile(File tempFile)
    {
        if (!isLocalhost())
        {
            String rmCmd = fConfig.getRmOverride() == null ? DEFAULT_RM_CMD : fConfig.getRmOverride();

            // The remote name matches the local temp file's name because copyFile used it for the
            // /tmp destination.
            fCommand = rmCmd + " " + TMP_DIR + tempFile.getName();

            String oldOutput = fOutput;
            String tmpError = StringUtil.nil(getErrorMsg()) ? "" : getErrorMsg();

            boolean mustSudo = false;
            runCommand(mustSudo);

            fErrorMsg = tmpError +
                        (StringUtil.nil(getErrorMsg()) ? "" : "\n" + getErrorMsg());

            fOutput = oldOutput;
        }

        try
        {
            tempFile.delete();
        }
        catch (Exception e)
        {
            Log.error(e);
        }
    }
    
    /**
     * Replaces each ${file:name} in turn, rescanning the whole command after every replacement.
     * For example, "sh ${file:long_runner}" becomes "sh /tmp/snc-...-long_runner" on a remote
     * host. Returns false with fErrorMsg set when a parameter is missing.
     */
    private boolean handleRemoteScripts() throws IOException
    {
        // file replacing
        for (Matcher mat = REGEX_FILE_NAME.matcher(fCommand); mat.matches(); mat = REGEX_FILE_NAME.matcher(fCommand))
        {
            String beforeString = mat.group(1);
            String paramName = mat.group(2);
            String afterString = mat.group(3);

            String resolvedParam = resolveParameter(paramName);
            if (resolvedParam == null)
                return false;

            fCommand = "";
            if (beforeString != null)
                fCommand += beforeString;
            fCommand += resolvedParam;
            if (afterString != null)
                fCommand += afterString;
        }
        
        return true;
    }

    /**
     * A missing name or an empty value fails with a message. Sudo markers inside the script are
     * rewritten only when the configuration requires sudo.
     */
    private String resolveParameter(String paramName) throws IOException
    {
        String filePath;
        if (StringUtil.nil(paramName) || StringUtil.nil(fConfig.getParameters().get(paramName)))
        {
            fErrorMsg = "Replaceable file parameter '" + paramName + "' doesn't exist";
            return null;
        }
        String script = fConfig.getParameters().get(paramName);
        
        if (fConfig.isMustSudo())
            script = substituteScriptSudoCommands(script);
        
        filePath = expandFile(paramName, script);
        
        return filePath;
    }

    /**
     * Rewrites markers from the last one back to the first; for example, "${sudo:ls /root}"
     * becomes "sudo -p " followed by the fixed prompt marker and "ls /root".
     */
    private String substituteScriptSudoCommands(String script)
    {
        for (Matcher mat = REGEX_FILE_SUDO_PARAM.matcher(script); mat.matches(); mat = REGEX_FILE_SUDO_PARAM.matcher(script))
        {
            String command = mat.group(2);
            script = "";
            if (mat.group(1) != null)
                script += mat.group(1);

            // when this script executes sudo -p, the SSHTerminal executing it handles the sudo password
            // it fills in though...so the terminal must know to enter fConnection.getCredential().getPassword()
            script += "sudo -p ===Service-Now_Password_Prompt=== " + command;
            if (mat.group(3) != null)
                script += mat.group(3);

            mat = REGEX_FILE_SUDO_PARAM.matcher(script);
            fIsSudoInScript = true;
        }

        return script;
    }

    /**
     * On localhost the script is never copied, so the local temp file path is used; otherwise the
     * /tmp path on the remote host is used.
     */
    private String expandFile(String scriptName, String script) throws IOException
    {
        debug("Copying script " + scriptName + " to " + fConfig.getIP().toString());

        SSHPutFileOperation copyResult = copyFile(scriptName, script);
        if (copyResult == null)
        	return null;
        
        String remotePath = copyResult.getDestPath(); // todo do we need to quote this?
        String localPath = copyResult.getSource().getAbsolutePath();

        if (isLocalhost())
            return localPath;
        else
            return remotePath;
        
    }

    /**
     * Writes the text, with carriage returns stripped, into a local temp file named
     * "snc-<random>-<name>" and copies it to /tmp under the same name. A write failure returns
     * null with a message. A failed copy takes the put operation's errors and throws IOException,
     * which reaches run's catch block.
     */
    private SSHPutFileOperation copyFile(String fileName, String fileContents) throws IOException
    {
        File localFile = null;

        String fixedFile = fileContents.replaceAll("\r", ""); // sometimes the string has carriage characters in it

        try
        {
            localFile = File.createTempFile("snc-", "-" + fileName);
           
            FileWriter fWriter = new FileWriter(localFile);
            fWriter.write(fixedFile);
            fWriter.close();
        }
        catch (Exception e)
        {
            Log.error(e);
            fErrorMsg = "Problem writing temporary file: " + e.getMessage();
            return null;
        }
        
        if (localFile == null)
            throw new IllegalStateException();

        SSHPutFileOperation putFile = new SSHPutFileOperation(this);
        putFile.setSource(localFile);
        putFile.setDestPath(TMP_DIR + localFile.getName());
        
        if (isLocalhost())
        {
        	addCopiedFile(localFile);
        	return putFile;
        }
        else
        {
        	// Passing the current connection means the put operation reuses it and does not
        	// release or kill it.
        	putFile.run(fConnection);
        	
	        if (!isOperationOK(putFile))
	            throw new IOException();
	        
	        // Tracked so cleanup removes the local and /tmp copies.
	        addCopiedFile(localFile);
	        
	        return putFile;
        }
    }
    
    /**
     * Example: "ls ${dir} -l" with dir=/etc becomes "ls /etc -l". Replacement text is rescanned on
     * the next pass, and the first missing or empty parameter stops the loop and returns false.
     */
    private boolean handleSimpleParameterSubstitution()
    {
        for (Matcher mat = REGEX_SIMPLE_PARAM.matcher(fCommand); mat.matches(); mat = REGEX_SIMPLE_PARAM.matcher(fCommand))
        {
            String paramName = mat.group(2);
            if (StringUtil.nil(paramName) ||
                 StringUtil.nil(fConfig.getParameters().get(paramName)))
            {
                fErrorMsg = "Replaceable simple parameter '" + paramName + "' doesn't exist";
                return false;
            }
            String param = fConfig.getParameters().get(paramName);

            fCommand = "";
            if (mat.group(1) != null)
                fCommand += mat.group(1);
            fCommand += param;
            if (mat.group(3) != null)
                fCommand += mat.group(3);
        }
        
        return true;
    }

    /**
     * The filled lr.sh text is stored as the long_runner parameter, and the command becomes "sh
     * ${file:long_runner}", so handleRemoteScripts later ships it as a file.
     */
    private void handleLongRunningCommand() throws IOException
    {
        String longRunScript = FileUtil.readCharacterFile(FileSystem.get().getLibFile("lr.sh"));

        longRunScript = substituteCommand(longRunScript);
        // A missing file parameter leaves its placeholder in fCommand for handleRemoteScripts to report.
        if (longRunScript == null)
            return;

        fCommand = makeShellCmd(LONG_RUNNER_PARAM, longRunScript);
    }
    
    /**
     * For each file parameter that ParamString reports, inserts a heredoc writing that script to
     * $TMPDIR/name and a matching rm line, re-adding each placeholder so the next file goes after
     * it, and points the command at $TMPDIR/name. Leftover placeholders are then blanked, the
     * command fills %SNCCOMMAND%, and %SSH_LONG_ID% gets ssh_long_id or a generated id. Returns
     * null on a missing file parameter.
     */
    private String substituteCommand(String lrScript)
    {
        ParamString pms = new ParamString(fCommand);
        pms.setParameters(fConfig.getParameters());

        ArrayList al = pms.getExpectedParameters();
        for (int i = 0; i < al.size(); i++)
        {
            String param = (String) al.get(i);
            if (param.startsWith("file:"))
            {
                String scriptName = param.substring(5);
                String scriptValue = fConfig.getParameters().get(scriptName);
                if (scriptValue == null)
                    return null;

                lrScript = StringUtils.replaceOnce(lrScript, "%ADDITIONALFILES_ADD%",
                                                   createInlineScript(scriptName, scriptValue) + "\n" + "%ADDITIONALFILES_ADD%");
                lrScript = StringUtils.replaceOnce(lrScript, "%ADDITIONALFILES_REMOVE%",
                                                       "rm -f $TMPDIR/" + scriptName + "\n" + "%ADDITIONALFILES_REMOVE%");
                
                fCommand = StringUtils.replaceOnce(fCommand, "${file:" + scriptName + "}", "$TMPDIR/" + scriptName);
           }
        }

        lrScript = StringUtils.replaceOnce(lrScript, "%ADDITIONALFILES_ADD%", "");
        lrScript = StringUtils.replaceOnce(lrScript, "%ADDITIONALFILES_REMOVE%", "");
        
        lrScript = StringUtils.replaceOnce(lrScript, "%SNCCOMMAND%", fCommand);
        
        // maybe come up with a better solution here...
        String sshLongId = fConfig.getParameters().get("ssh_long_id");
        if (StringUtil.nil(sshLongId))
            sshLongId = Guid.generate(this);
        
        lrScript = StringUtils.replaceOnce(lrScript, "%SSH_LONG_ID%", sshLongId);

        return lrScript;
    }

    /**
     * The quoted heredoc delimiter stops the shell from expanding $ or backquotes in the script;
     * sed removes exactly three leading spaces from each line.
     */
    private String createInlineScript(String name, String script)
    {
        // Replace any leading spaces that may be left over from the xml (since we use the "<< script" notation)
        // Marker should not match anything else in the script, as it's currently a static string.
        StringBuilder sb = new StringBuilder();
        sb.append("sed 's/^   //' >" + name + " << 'MARKITEIGHTDUDE'\n");
        sb.append(script);
        sb.append("\nMARKITEIGHTDUDE\n");

        return sb.toString();
    }

    private void handleMultilineCommand()
    {
        fCommand = makeShellCmd(MULTILINE_CMD_PARAM, fCommand);
    }

    /**
     * Any newline counts, including a trailing one.
     */
    private boolean isMultilineCommand()
    {
    	return fCommand.indexOf("\n") != -1;
    }

    /**
     * Puts the value into the configuration's own parameter map, so later lookups by name in
     * resolveParameter find it.
     */
    private String makeShellCmd(String param, String value)
    {
        this.fConfig.getParameters().put(param, value);

        // can't just do SHELL_PROTO.replaceAll(param, value);
        // since the value may have $ or \ in there, which means it'll screw with group matching
        return SHELL_PROTO.replaceAll("\\@", param);
    }

    private void addCopiedFile(File localFile)
    {
        fCopiedFiles.add(localFile);
    }
    
    public String getCommand() { return fCommand; }
    public void setCommand(String command) { fCommand = command; }
    public String getOutput() { return fOutput; }
}
