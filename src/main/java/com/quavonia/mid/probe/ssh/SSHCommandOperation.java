/*
 * Rewrites a shell command in stages and runs it on the configured host, keeping the text output
 * in fOutput. setupCommand substitutes ${name} parameters, then wraps the command into a
 * long-running template or, for multi-line text, into a script parameter. Finally it turns each
 * ${file:name} token into the path of a temporary file copied to /tmp on the host. runCommand
 * executes over the plain client channel, over a terminal for sudo or on request, or as a local
 * process when the target is this machine. Copied files are listed in fCopiedFiles and removed
 * afterwards by cleanup.
 */
package com.quavonia.mid.probe.ssh;

import com.glide.communications.SSHTerminal;
import com.glide.util.FileUtil;
import com.glide.util.Guid;
import com.glide.util.ParamString;
import com.glide.util.ProcessRunner;
import com.glide.util.StringUtil;
import com.quavonia.mid.probe.ISSHConstants;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.FileSystem;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Runs an SSH command.  Handles command parameters, long running,
 * etc.
 */
public class SSHCommandOperation extends ASSHOperation implements ISSHConstants {
	private static final Logger fLogger = LoggerFactory.getLogger(SSHCommandOperation.class);
    /** <code>\${file:(.*?)}</code> - regex to pull out file variable */
    protected static Pattern REGEX_FILE_NAME = Pattern.compile("^(.*?)\\$\\{file:(.*?)\\}(.*)$", Pattern.MULTILINE | Pattern.DOTALL);
    /** <code>\${([^(file:)].*?)}</code> - regex to pull out simple parameter */
    protected static Pattern REGEX_SIMPLE_PARAM = Pattern.compile("^(.*?)\\$\\{(?!file:)(.*?)\\}(.*)$", Pattern.MULTILINE | Pattern.DOTALL);
    /** <code>\$\{sudo:(.*?)\}</code> - regex to pull out sudo parameter with a file */
    protected static Pattern REGEX_FILE_SUDO_PARAM = Pattern.compile("^(.*)\\$\\{sudo:(.*?)\\}(.*)$", Pattern.MULTILINE | Pattern.DOTALL);
    
    /** location of temporary directory */
    protected static final String TMP_DIR = "/tmp/";
    /** Default remove command */
    protected static final String DEFAULT_RM_CMD = "/bin/rm -f";

    /** Prototype to run a temporary script in the shell */
    protected static final String SHELL_PROTO = "sh ${file:@}";
    /** Tag for long runner parameter */
    protected static final String LONG_RUNNER_PARAM = "long_runner";
    /** Tag for multi-line command parameter */
    protected static final String MULTILINE_CMD_PARAM = "multiline_cmd";
    
    /** the command to run */
    protected String fCommand;
    /** the output generated */
    protected String fOutput;
    
    /** a list of any temporary/copied files that were created */
    protected ArrayList fCopiedFiles = new ArrayList();
    
    /**
     * Set whenever substituteScriptSudoCommands rewrites a ${sudo:...} token, and then passed as
     * the last argument of executeSudoCommand.
     */
    protected boolean fIsSudoInScript;
    
    /**
     * Constructs the SSHCommandOperation
     * 
     * @param config
     */
    public SSHCommandOperation(SSHConfig config) {
        super(config);
    }
    
    /**
     * Sets up the operation, then executes the command remotely Cleans up any
     * temporary/copied files, if necessary
     * 
     * @see com.quavonia.mid.probe.ssh.ASSHOperation#operation()
     */
    @Override
    protected boolean operation() throws IOException {
        // On failure fErrorMsg already explains why, and the command is not run.
        boolean success = false;
        try {
            if (!setupCommand()) return false; // just got error message
            
            // cleanup runs after the command finishes, whatever its result, or after a failed
            // setup, so copied scripts still exist while it executes.
            success = runCommand(fConfig.isMustSudo());
        } finally {
            cleanup();
        }
        
        return success;
    }
    
    /**
     * Handles the setting up of the command, including converting parameters,
     * generating inline scripts, multi-line handling, etc.
     * 
     * @return boolean whether the command was set up successfully
     * @throws IOException
     */
    private boolean setupCommand() throws IOException {
        // first replace simple parameters (if any)
        if (!skipSimpleParameterSubstitution() && !handleSimpleParameterSubstitution()) return false;
        
        // next handle any long runners
        if (fConfig.isLongRunner()) {
            // Simple parameters are substituted first so that their values end up inside the
            // wrapped script. File tokens are resolved last because both wrappers introduce a new
            // ${file:...} token. For long runners, mustSudo also records complete_must_sudo=true,
            // since sudo then applies to the sh call.
            handleLongRunningCommand();
        }
        
        // finally, handle multi-line command
        else {
            // A command that spans lines is stored as the multiline_cmd parameter and replaced by
            // the one-line "sh ${file:multiline_cmd}".
            if (isMultilineCommand()) handleMultilineCommand();
        }
        
        // handle any remote script parameters
        return handleRemoteScripts();
    }

    private boolean skipSimpleParameterSubstitution()
    {
        String param = fConfig.getParameters().get("skip_simple_parameter_substitution");
        // Only the text "true", in any letter case, skips substitution and leaves ${...} tokens in
        // place; any other value, or no parameter at all, means substitute.
        return "true".equalsIgnoreCase(param);
    }

    private boolean runCommand(boolean mustSudo)
    {
        debug("Running command via SSH: " + fCommand);
        
        // if we're running localhost, then just run the command
        if (!Config.get().getBooleanProperty(MIDConfigParameter.SSH_LOCAL, false) && isLocalhost()) {
            // Local execution is chosen when SSH_LOCAL is off (its default) and the target IP
            // belongs to this machine. Setting SSH_LOCAL to true forces SSH even to the local
            // host.
            return runCommandLocally();
        }
        
        return runCommandRemotely(mustSudo);
    }

    private boolean runCommandRemotely(boolean mustSudo)
    {
        // if we're running as root then don't use sudo
        boolean isRoot = "root".equals(fConnection.getCredential().getUsername());
        // A root login needs no sudo, so root with mustSudo but no terminal request uses the plain
        // client channel. A non-root login that must sudo always gets a terminal.
        if (fConfig.isRunInTerminal() || (!isRoot && mustSudo)) {
            // run in a terminal when asked to, or when sudo is needed
            SSHTerminal term = fConnection.getTerminal();
            // If there is no terminal or the client has already failed, the client's error state
            // is recorded and returned without running anything.
            if (term == null || fConnection.getClient().hasError()) return isOperationOK();
            
            // An optional pause before using the terminal. A setting of 0 or less skips it, and an
            // interrupt simply ends the wait early.
            long delay = Config.get().getLongProperty(MIDConfigParameter.SSH_INITIAL_DELAY_MS);
            if (delay > 0) {
                try {Thread.sleep(delay);} catch (InterruptedException e1) {}
            }
            if (Config.get().getBooleanProperty(MIDConfigParameter.SSH_SUPPRESS_HISTORY, false)) {
                term.suppressHistory();
            }
            term.setPreserveSudoEnvironment(Config.get().getBooleanProperty(MIDConfigParameter.SSH_SUDO_PRESERVE_ENVIRONMENT, false));
            if (StringUtil.notNil(fConfig.getPathOverride())) {
                term.setExpandedPath(fConfig.getPathOverride());
            }
            term.setPath(fConfig.isPath());
            // Inside the terminal the choice follows mustSudo alone; the root check above only
            // decides whether a terminal is used at all.
            if (mustSudo) {
                fOutput = term.executeSudoCommand(fCommand, fConnection.getCredential().getPassword(), fIsSudoInScript);
            }
            else {
                fOutput = term.executeCommand(fCommand);
            }
        }
        else {
            fOutput = fConnection.getClient().executeCommand(fCommand);
        }
        
        // Whichever path ran, the result comes from the client's error flags.
        return isOperationOK();
    }

    private boolean runCommandLocally()
    {
        ProcessRunner pr = new ProcessRunner();
        if (StringUtil.notNil(fConfig.getPathOverride())) {
            pr.addToPathEnvironmentVariable(fConfig.getPathOverride());
        }
        pr.runCommand(fCommand);
        ArrayList stdout = pr.getOutputLines();
        ArrayList stderr = pr.getErrorLines();
        // The output is the stdout lines joined by newlines, then a newline, then the stderr
        // lines. For example, ["a","b"] and ["e"] give "a\nb\ne".
        fOutput = StringUtil.join(stdout, "\n") +
            "\n" + StringUtil.join(stderr, "\n");
        // Always reports success; neither the exit status nor the error lines are examined here.
        return true;
    }
    
    /**
     * Cleans up any temporary files that have been copied
     */
    private void cleanup() {
        // Each entry is a local temp File whose copy sits under /tmp on the host with the same
        // name.
        ArrayList tempFiles = fCopiedFiles;
        for (int i = 0; i < tempFiles.size(); i++) {
            File tempFile = (File)tempFiles.get(i);
            removeFile(tempFile);
        }
    }
    
    /**
     * Removes a single temporary file, can run a remote rm command to delete a
     * remote file or just delete the file from local file system, depending on
     * localhost check.
     * 
     * @param tempFile remove file by either rm command or deleting the file
     */
    private void removeFile(File tempFile) {
        // if not a local host, need to remove file remotely
        if ( ! isLocalhost()) {
            // Uses "/bin/rm -f" unless the config supplies another command, giving e.g. "/bin/rm
            // -f /tmp/snc-<random>-script".
            String rmCmd = (fConfig.getRmOverride() == null) ? DEFAULT_RM_CMD : fConfig.getRmOverride();
            
            // actually run the command
            fCommand = rmCmd + " " + TMP_DIR + tempFile.getName();
            // runCommand overwrites fOutput and may set fErrorMsg, so the main output is saved and
            // restored. Any earlier error is kept in front, so "X" plus an rm error "Y" becomes
            // "X\nY".
            String oldOutput = fOutput;
            String tmpError = StringUtil.nil(getErrorMsg()) ? "" : getErrorMsg();
            boolean mustSudo = false;      // we won't use sudo for removing files
            runCommand(mustSudo); 
            // fCommand is not restored, so after cleanup getCommand returns the last rm command.
            fErrorMsg = tmpError + (StringUtil.nil(getErrorMsg()) ? "" : "\n" + getErrorMsg());
            fOutput = oldOutput;
        }
        
        // always actually remove locally too
        try {
            // The local temp file is deleted after any remote removal. A failure is only logged
            // and does not stop the remaining files.
            tempFile.delete();
        } catch(Exception e) {
        	fLogger.error(e);
        }
    }
    
    /**
     * Handles the remote module scripts (any file parameter that matches).
     * 
     * @throws IOException 
     */
    private boolean handleRemoteScripts() throws IOException {
        // Each pass rebuilds fCommand and rescans it from the start, resolving the first remaining
        // ${file:...} token. For example, "sh ${file:multiline_cmd}" becomes "sh
        // /tmp/snc-<random>-multiline_cmd".
        for (Matcher mat = REGEX_FILE_NAME.matcher(fCommand); mat.matches(); mat = REGEX_FILE_NAME.matcher(fCommand)) {
            String beforeString = mat.group(1);
            String paramName = mat.group(2);
            String afterString = mat.group(3);
            
            // resolve the filename, copy if necessary
            String resolvedParam = resolveParameter(paramName);
            // A missing parameter or a write failure stops resolution with fErrorMsg set; files
            // already copied stay in fCopiedFiles.
            if (resolvedParam == null) return false; // just got an error

            // reconstruct the fCommand with any filename
            fCommand = "";
            if (beforeString != null) fCommand += beforeString;
            fCommand += resolvedParam;
            if (afterString != null) fCommand += afterString;
        }
        return true;
    }
    
    /**
     * Takes a given parameter name and translates it appropriately.  If script
     * is used, will be copied to remote host.
     * 
     * @param paramName name of parameter to resolve
     * @return String resolved parameter name (i.e. temp file on remote host)
     * @throws IOException 
     */
    private String resolveParameter(String paramName) throws IOException {
        // do we have that parameter?
        if (StringUtil.nil(paramName) || StringUtil.nil(fConfig.getParameters().get(paramName))) {
            // Both a blank name and a value that StringUtil.nil rejects produce this message and a
            // null result.
            fErrorMsg = "Replaceable file parameter '" + paramName + "' doesn't exist";
            return null;
        }
        
        // first, get the script itself
        String script = fConfig.getParameters().get(paramName);
        
        // now deal with any sudo commands
        if (fConfig.isMustSudo()) script = substituteScriptSudoCommands(script);
        
        // finally, expand the file and return its path
        String filePath = expandFile(paramName, script);
        // expandFile returns null when writing the temp file fails, which handleRemoteScripts
        // treats like a missing parameter.
        return filePath;
    }
    
    /**
     * Substitutes any sudo commands in a remote script.  Each '${sudo:<command>}'
     * is substituted by 'sudo -p <prompt> <command>'
     * 
     * @param script script to do substituting on
     * @return String script substituted
     */
    private String substituteScriptSudoCommands(String script) {
        Matcher mat = REGEX_FILE_SUDO_PARAM.matcher(script);
        while (mat.matches()) {
            String command = mat.group(2);
            
            // reconstruct the script with any text before/after ${sudo:...}
            script = "";
            if (mat.group(1) != null) script += mat.group(1);
            // Each token becomes a sudo call with a fixed prompt set by -p, so "${sudo:ls /root}"
            // becomes "sudo -p <prompt> ls /root".
            script += "sudo -p ===Service-Now_Password_Prompt=== " + command;
            if (mat.group(3) != null) script += mat.group(3);
            
            // get the new matcher
            mat = REGEX_FILE_SUDO_PARAM.matcher(script);
            // Set on any substitution and never cleared in this class.
            this.fIsSudoInScript = true;
        }
        return script;
    }
    
    /**
     * Handles copying of a remote file
     * 
     * @param scriptName variable name for the script
     * @param script contents of the file to copy
     * @return String remote name of script
     * @throws IOException 
     */
    private String expandFile(String scriptName, String script) throws IOException {
        debug("Copying script " + scriptName + " to " + fConfig.getIP().toString());
        SSHPutFileOperation copyResult = copyFile(scriptName, script);
        if (copyResult == null) return null;
        
        // The destination is /tmp/ plus the temp file's own name, so the local and remote copies
        // share a base name.
        String remotePath = copyResult.getDestPath();
        String localPath = copyResult.getSource().getAbsolutePath();
        
        // we don't copy on localhost, so use the local file
        if (isLocalhost()) return localPath;
        
        // On a remote host the script runs from the /tmp path the copy went to.
        return remotePath;
    }
    
    /**
     * Handles copying of remote scripts to target host; returns remote name
     * 
     * @param fileName - Name of file to copy
     * @param fileContents - Contents of file to copy
     * @return SSHPutFileOperation - SSHPutFile object, contains the source/dest info
     * @throws IOException - If there is an SSH connection/command problem
     */
    private SSHPutFileOperation copyFile(String fileName, String fileContents) throws IOException {
        File localFile = null;
        
        // fix up the file if necessary
        String fixedFile = fileContents.replaceAll("\r", "");
        
        // write the file
        try {
            // createTempFile puts a random part between prefix and suffix, giving names like
            // snc-<random>-<fileName>. Carriage returns were stripped above, so CRLF text is
            // written with plain newlines.
            localFile = File.createTempFile("snc-", "-" + fileName);
            FileWriter writer = new FileWriter(localFile);
            writer.write(fixedFile);
            writer.close();
        }
        catch (Exception e) {
        	fLogger.error(e);
        	// Returning null here surfaces as a failed setup carrying this message.
        	fErrorMsg = "Problem writing temporary file: " + e.getMessage();
            return null;
        }
        
        // shouldn't happen, but just in case
        if (localFile == null) throw new IllegalStateException();
        
        // The put operation is built from this one, so it shares the config and agent name, and
        // below it runs on this operation's connection.
        SSHPutFileOperation putFile = new SSHPutFileOperation(this);
        putFile.setSource(localFile);
        putFile.setDestPath(TMP_DIR + localFile.getName());
        
        // save the temp file (so we can clean up later)
        addCopiedFile(localFile);
        
        // just return the local file if we're localhost
        if (isLocalhost()) return putFile;
        
        // otherwise, move remotely
        putFile.run(fConnection);
        // isOperationOK(putFile) copies the copy's flags and message into this operation before
        // the throw. run's catch then finds an error already recorded and keeps it; a connection
        // error there makes run retry.
        if ( ! isOperationOK(putFile)) throw new IOException();
        
        return putFile;
    }
    
    /**
     * Handles a simple parameter substitution (i.e. not a file).
     * 
     * @return boolean whether or not parameter was found
     */
    private boolean handleSimpleParameterSubstitution() {
        // Each pass rescans the rebuilt command, so a value that itself contains ${name} is
        // expanded too. For example, "ping ${host}" with host=web1 becomes "ping web1".
        for (Matcher mat = REGEX_SIMPLE_PARAM.matcher(fCommand); mat.matches(); mat = REGEX_SIMPLE_PARAM.matcher(fCommand)) {
            String paramName = mat.group(2);
            
            // check if parameter exists
            if (StringUtil.nil(paramName) || StringUtil.nil(fConfig.getParameters().get(paramName))) {
                fErrorMsg = "Replaceable simple parameter '" + paramName + "' doesn't exist";
                // The first missing parameter aborts setup, and fCommand keeps the substitutions
                // already made.
                return false;
            }
            
            // replace the parameter
            String param = fConfig.getParameters().get(paramName);
            
            // reconstruct the fCommand with the parameter; including anything before/after parameter
            fCommand = "";
            if (mat.group(1) != null) fCommand += mat.group(1);
            fCommand += param;
            if (mat.group(3) != null) fCommand += mat.group(3);
        }
        return true;
    }
    
    /**
     * Handles the long running require for a command.  Command/scripts will be
     * put into the <code>lr.sh</code> script, which is run as the command.
     * 
     * @throws IOException In the case of command/script errors
     */
    private void handleLongRunningCommand() throws IOException {
        // read the long running script
        String longRunScript = FileUtil.readCharacterFile(FileSystem.get().getLibFile("lr.sh"));
        
        // substitute any necessary commands/scripts
        longRunScript = substituteCommand(longRunScript);
        // A missing file parameter leaves its placeholder in fCommand for handleRemoteScripts to report.
        if (longRunScript == null)
            return;

        // set the command appropriately
        fCommand = makeShellCmd(LONG_RUNNER_PARAM, longRunScript);
        
        // 'complete_must_sudo=true' as we're calling sh (and not <command>)
        if (fConfig.isMustSudo()) fConfig.getParameters().put("complete_must_sudo","true");
    }
    
    /**
     * Substitutes all commands/scripts/etc. in module script.  Any files will
     * be put into script inline.
     * 
     * @param lrScript long running script
     * @return String substituted script
     */
    private String substituteCommand(String lrScript) {
        // create a parameter string to clear out any extraneous parameters
        ParamString pms = new ParamString(fCommand);
        // The ParamString is used only for its list of expected parameters, whose file: entries
        // are handled below.
        pms.setParameters(fConfig.getParameters());
        
        // iterate through and only find 'file:' parameters
        ArrayList al = pms.getExpectedParameters();
        for (int i = 0; i < al.size(); i++) {
            String param = (String)al.get(i);
            // we just have to deal with files here
            if (param.startsWith("file:")) {
                // Drops the five-character "file:" prefix, so "file:probe" gives "probe".
                String scriptName = param.substring(5);
                // Each file is written inline as a here-document placed before the
                // %ADDITIONALFILES_ADD% marker, which is re-added after it so the next file goes
                // below. A matching rm line is queued at %ADDITIONALFILES_REMOVE%. The command's
                // first ${file:name} then becomes $TMPDIR/name, leaving no file tokens for
                // handleRemoteScripts except the template's own.
                String scriptValue = fConfig.getParameters().get(scriptName);
                if (scriptValue == null)
                    return null;
                
                // create the script cat to lr.sh template
                lrScript = StringUtils.replaceOnce(lrScript, "%ADDITIONALFILES_ADD%", createInlineScript(scriptName, scriptValue) + "\n" + "%ADDITIONALFILES_ADD%");
                // remove the file when we're done
                lrScript = StringUtils.replaceOnce(lrScript, "%ADDITIONALFILES_REMOVE%", "rm -f $TMPDIR/" + scriptName + "\n" + "%ADDITIONALFILES_REMOVE%");
                
                // sub out any references to the variables
                fCommand = StringUtils.replaceOnce(fCommand, "${file:" + scriptName + "}", "$TMPDIR/" + scriptName);
            }
        }
        // clear the tags from template
        lrScript = StringUtils.replaceOnce(lrScript, "%ADDITIONALFILES_ADD%", "");
        lrScript = StringUtils.replaceOnce(lrScript, "%ADDITIONALFILES_REMOVE%", "");
        
        // finally sub in the (scrubbed) command
        lrScript = StringUtils.replaceOnce(lrScript, "%SNCCOMMAND%", fCommand);

        // sub in the long id
        String sshLongId = fConfig.getParameters().get("ssh_long_id");
        // The ssh_long_id parameter can fix the id; otherwise a new Guid is generated. Every
        // %SSH_LONG_ID% occurrence is replaced, unlike the single replacements above.
        if (StringUtil.nil(sshLongId)) {
            sshLongId = Guid.generate(this);
        }
        lrScript = StringUtils.replace(lrScript, "%SSH_LONG_ID%", sshLongId);
        
        // and done
        return lrScript;
    }
    
	/**
	 * Creates an inline script version of given file contents.<br>
	 * Removes any extra padding originally used.
	 * 
	 * @param name filename
	 * @param script script data
	 * @return String inline script
	 */
	private String createInlineScript(String name, String script) {
		StringBuilder sb = new StringBuilder();
		
		// The quoted here-document delimiter stops the shell from expanding $ or backticks inside
		// the script. sed strips exactly three leading spaces from lines that start with them,
		// writing to a file named after the parameter.
		sb.append("sed 's/^   //' >" + name + " << 'MARKITEIGHTDUDE'\n");
		sb.append(script);
		sb.append("\nMARKITEIGHTDUDE\n");
		
        return sb.toString();
	}

    /**
     * Variable substitutes a multi-line command into the one-line command fmt.
     * Calls <code>makeShellCmd</code> with the MULTILINE_CMD_PARAM parameter.
     */
    private void handleMultilineCommand() {
        // The original text is kept only in the config parameters from here on; fCommand holds the
        // one-line sh call.
        fCommand = makeShellCmd(MULTILINE_CMD_PARAM, fCommand);
    }
    
    /**
     * Simply tells is the fCommand has multiple lines.
     * 
     * @return boolean whether or not multiple lines exist
     */
    private boolean isMultilineCommand() {
        // Any \n counts, including a single trailing newline.
        return fCommand.indexOf("\n") != -1;
    }
    
    /**
     * Turns scripts/long running scripts/etc into a command
     * that we can run remotely (actually uses the SHELL_PROTO to do the work).
     * 
     * @param param
     *            the name of the parameter to subsitute the script into
     * @param value
     *            the script itself
     * @return the SHELL_PROTO string with appropriate values
     */
    private String makeShellCmd(String param, String value) {
        // Writes into the config's parameter map, replacing any value under that name, so
        // handleRemoteScripts can later resolve the token.
        fConfig.getParameters().put(param, value);
        // The regex \@ matches a literal @, so long_runner gives "sh ${file:long_runner}".
        return SHELL_PROTO.replaceAll("\\@", param);
    }

    /**
     * Adds a file to the copied files list.
     * 
     * @param localFile Name of file to add
     */
    private void addCopiedFile(File localFile) {
        fCopiedFiles.add(localFile);
    }
    
    /**
     * Gets command 
     * @return Returns the command.
     */
    public String getCommand() {
        return fCommand;
    }
    
    /**
     * Sets the command 
     * @param command The command to set.
     */
    public void setCommand(String command) {
        // setupCommand rewrites this value in place, so after run getCommand returns the expanded
        // command, not what was set here.
        this.fCommand = command;
    }
    
    /**
     * Gets output 
     * @return Returns the output.
     */
    public String getOutput() {
        // Null until a command runs. removeFile restores it after each rm, so it keeps the main
        // command's output.
        return fOutput;
    }
}
