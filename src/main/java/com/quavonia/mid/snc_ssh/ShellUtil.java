/*
 * Prepares a shell command line for running over SSH and tracks the remote files this creates.
 * `${name}` placeholders are substituted first. `${file:name}` script references are then
 * collected as `ShellScript` entries and rendered in one of two ways: inline as shell functions,
 * or as files uploaded by SCP to /tmp and run by path. `fRunInFile` is the shared switch between
 * the two ways: csh, a non-Bourne executable or an oversized command all set it. The shell type is
 * queried once per session and cached on it, and every uploaded path is queued in `fFiles` so that
 * `cleanup` can delete it afterwards.
 */
package com.quavonia.mid.snc_ssh;

import com.glide.util.StringUtil;
import com.google.common.collect.Sets;
import com.quavonia.mid.services.Config;
import com.draritra.automation_common.integration.exceptions.SSHInvalidSessionException;
import com.draritra.automation_common.integration.exceptions.SSHScriptTransferException;
import com.draritra.commons.ConfigParameters;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.ssh.api.SCPClient;
import com.draritra.ssh.api.jobs.SNCOutputStream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instance fields carry state from one call to the next (error text, run-in-file flag, uploaded
 * paths), so one instance follows one command through substitution, rendering and cleanup.
 */
public class ShellUtil
{
    public static final String ENC_PREFIX = "enc:";

    /**
     * Octal 0600, so the uploaded script is readable and writable by its owner only.
     */
    private static final int                    TEMP_FILE_PERMISSIONS          = 0600;
    private static final String                 SSH_QUERY_SHELL_TYPE           = "echo $0";
    private static final String                 FUNC_BASE                      = "snc_func_";
    private static final String                 SCRIPT_NAME_BASE               = "/tmp/snc_";
    private static final String                 SCRIPT_HEADER                  = "#!/bin/sh\n";
    /**
     * Takes the last run of characters that are not a slash or whitespace at the end of the
     * output, so "-/bin/bash" and "bash" both yield "bash".
     */
    private static final Pattern                PAT_NAMER                      = Pattern.compile("-*([^/^\\s]+)$");                      //Pull shell name out of line like '-/bin/foo' or 'bash'
    /**
     * Matches `${name}` with no newline or closing brace inside, skipping names that start with
     * "file:" or "sudo:"; group 1 is the name.
     */
    private static final Pattern                PAT_SIMPLE_SUB                 = Pattern.compile("\\$\\{(?!file:|sudo:)([^\\n}]*)}", Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * For "bash ${file:s1}", group 1 is the whole text, group 2 "bash" and group 3 "s1"; the
     * reference must start a line or follow whitespace, and a bare "${file:s1}" gives an empty
     * group 2.
     */
    private static final Pattern                PAT_SCRIPT_SUB                 = Pattern.compile("(?<=^|\\s)(([A-Za-z0-9._-]*)\\s*\\$\\{file:([^\\n}]*)})", Pattern.MULTILINE | Pattern.DOTALL);
    private static final String                 COMMAND_TAG                    = "CommandGoesHere";
    /**
     * Both the default limit and the ceiling that `commandExceedsMaxSize` applies to the
     * configured value.
     */
    private static final int                    DEFAULT_COMMAND_MAX_BYTES      = 1000;
    private static final String[]               C_SHELLS_ARRAY                 = {"tcsh", "csh"};
    private static final Set<String>            C_SHELLS                       = new HashSet<String>(Arrays.asList(C_SHELLS_ARRAY));
    /**
     * Compared against the lowercased stderr of the shell query.
     */
    private static final String                 CSH_RESPONSE                   = "no file for $0";
    private static final Logger                 fLogger                        = LoggerFactory.getLogger(ShellUtil.class);

    private final boolean                       fDebug;
    private StringBuilder                       fErrorMessage                  = new StringBuilder();
    private boolean                             fRunInFile;
    private Queue<String>                       fFiles                         = new LinkedList<String>();
    /**
     * Names from the supported-shells property, defaulting to ksh, sh and bash.
     */
    private final Set fBourneCompatibleShells;
    /**
     * A Guava union view of the C shells and the Bourne-compatible names, used only for display.
     */
    private final Set                           fSupportedShells;

    public ShellUtil(boolean debug)
    {
        fDebug = debug;
        // Whitespace is removed before splitting, so " bash , zsh" becomes {"bash", "zsh"}.
        fBourneCompatibleShells = new HashSet<String>(Arrays.asList(Config.get().getProperty(MIDConfigParameter.SSH_SHELLS_SUPPORTED, "ksh,sh,bash").replaceAll("\\s","").split(",")));
        fSupportedShells = Sets.union(C_SHELLS, fBourneCompatibleShells);
        if (Config.get().isPropertyDefined(MIDConfigParameter.SSH_SHELLS_SUPPORTED))
        {
            debug("Using custom shell list of " + getSupportedShells());
        }
    }

    public void setRunInFile(boolean runInFile)
    {
        fRunInFile = runInFile;
    }

    public void handleSimpleParameterSubstitution(StringBuilder command,  Map<String, String> params)
    {
        // Errors are reset here only; `loadScripts` appends to what this call leaves behind.
        clearErrors();
        StringBuffer result = new StringBuffer();
        ConfigParameters cParams = new ConfigParameters(params);
        Matcher mat = PAT_SIMPLE_SUB.matcher(command);

        while(mat.find())
        {
            String paramName = mat.group(1);
            String param = cParams.getRawParameter(paramName);

            // A missing or empty parameter is recorded as an error, and the quoted text
            // 'NO_PARAMETER' goes in its place so the rest of the command is still substituted.
            if(StringUtil.nil(param))
            {
                appendError("Parameter does not exist: " + paramName);
                param = "'NO_PARAMETER'";
            }
            // `quoteReplacement` keeps any $ or \ in the value literal instead of treating it as a
            // group reference.
            mat.appendReplacement(result, Matcher.quoteReplacement(param));
        }
        mat.appendTail(result);
        // The caller's builder is rewritten in place; nothing is returned.
        command.replace(0, command.length(), result.toString());
    }

    //Write content to tempfile on the sut via scp
    private void createFile(SNC_SSHSession session, String filePath, String command) throws SSHScriptTransferException
    {
        //Remove carriage returns from scripts created in windows
        command = command.replaceAll("\r","");

        // Upload length and payload both come from `getBytes()` with the same default charset, so
        // the declared size matches the written bytes.
        SCPClient scpClient = session.getSession().getSCPClient();

        try (SNCOutputStream os = scpClient.put(filePath, command.getBytes().length, TEMP_FILE_PERMISSIONS))
        {
            ByteBuffer buf = ByteBuffer.wrap(command.getBytes());
            os.write(buf);
        } catch (Exception e)
        {
            // Any upload failure is rethrown with only its message kept.
            throw new SSHScriptTransferException(e.getMessage());
        }
        // Queued only after a successful write, so a failed upload is never scheduled for removal.
        fFiles.add(filePath);
    }

    public void cleanup(SNC_SSHSession session) throws SSHInvalidSessionException
    {
        removeTempFiles(session);
    }

    private void removeTempFiles(SNC_SSHSession session) throws SSHInvalidSessionException
    {
        SNC_SSHConfig config = session.getConfig();
        // The removal command is configurable; each queued path gets its own SSH execution, with
        // the session's command timeout.
        String command = Config.get().getProperty(MIDConfigParameter.SSH_ALTERNATE_RM, "rm -f") + " ";
        String file;
        while((file = fFiles.poll()) != null)
        {
            SSHExecutor exec = new SSHExecutor();
            exec.setCommandTimeoutMS(config.getCommandTimeoutMS());
            exec.execute(session, command + file, false);
        }
        fFiles.clear();
    }

    private void genFunc (String scriptName, CharSequence param, StringBuilder result)
    {
        // Splits on a newline with an optional carriage return on either side; empty lines in the
        // middle survive, though `String.split` drops trailing empty strings.
        String[] lines = param.toString().split("\\r?\\n\\r?");  //Split and keep empty lines
        // For one line "ls" this appends "snc_func_1()\n{\nls\n}\n\n".
        result.append(scriptName);
        result.append("()\n{\n");
        for(String line : lines)
        {
            result.append(line);
            result.append("\n");
        }
        result.append("}\n\n");
    }

    /**
     * Collects every `${file:...}` reference in order of appearance. Content is read straight from
     * the map without `ConfigParameters`. Any executable that is not a Bourne name, including an
     * empty one, forces file mode.
     */
    public List<ShellScript> loadScripts(CharSequence command, Map<String, String> params)
    {
        List<ShellScript> results = new ArrayList<ShellScript>();
        Matcher mat = PAT_SCRIPT_SUB.matcher(command);

        while(mat.find())
        {
            String fullMatch = mat.group(1);
            String executable = mat.group(2);
            String scriptName = mat.group(3);
            String script = params.get(scriptName);

            if(StringUtil.nil(script))
            {
                appendError("Parameter does not exist: " + scriptName);
                script = "'NO_PARAMETER'";
            }
            if (!isBourneCompatibleShell(executable))
            {
                fRunInFile = true;
            }
            results.add(new ShellScript(fullMatch, executable, scriptName, script));
        }
        return results;
    }

    /**
     * Returns false when the caller must fall back to file rendering. The checks run in order:
     * flag, then csh, which may query the remote shell, then size.
     */
    public boolean renderScriptsAsFuncs(StringBuilder command, SNC_SSHSession session, List<ShellScript> scripts) throws SSHInvalidSessionException
    {
        if(fRunInFile || isCsh(session) || commandExceedsMaxSize(command))
        {
            fRunInFile = true;
            return false;
        }

        // With no scripts the command is left as it is.
        if(scripts.size() == 0)
        {
            return true;
        }

        //Old style, must render all scripts in a linux shell.
        StringBuilder funcyCommand  = new StringBuilder(command);
        StringBuilder funcs         = new StringBuilder();
        int           funcNum     = 1;

        for(ShellScript script : scripts)
        {
            // Functions are numbered snc_func_1, snc_func_2 and so on in list order.
            String funcName = FUNC_BASE + funcNum++;

            genFunc(funcName, script.getScript(), funcs);
            String matchContent = script.getOriginalMatch();
            // Each replacement removes the first remaining occurrence, so repeated identical
            // references map to successive functions.
            int matchOffset = funcyCommand.indexOf(script.getOriginalMatch());
            // The whole match, executable included, becomes the function name, so the script body
            // runs in the current shell.
            funcyCommand.replace(matchOffset, matchOffset + matchContent.length(), funcName);
        }
        // Definitions go in front so they exist before the command calls them.
        funcyCommand.insert(0, funcs);
        // Size is checked again after expansion; on overflow the caller's command is left
        // unchanged and only the flag is set.
        if(commandExceedsMaxSize(funcyCommand))
        {
            fRunInFile = true;
            return false;
        }
        command.replace(0, command.length(), funcyCommand.toString());
        return true;
    }

    /**
     * Script files are numbered from 1; index 0 is kept for the wrapper of the whole command.
     */
    public void renderScriptsAsScripts(StringBuilder command, SNC_SSHSession session, List<ShellScript> scripts) throws SSHScriptTransferException, SSHInvalidSessionException
    {
        //New style, only make scripts when requested
        int scriptNum = 1;
        for(ShellScript script : scripts)
        {
            renderScriptAsScript(command, session, script, scriptNum++);
        }
        // Wrap the whole command in a script file when it must run in a file
        if (fRunInFile)
        {
            // The full command, with a sh header, becomes a script. The command is reduced to the
            // tag, which `renderScriptAsScript` then replaces with "sh <path>".
            StringBuilder scriptCommand = new StringBuilder(SCRIPT_HEADER).append(command);
            command.replace(0, command.length(), COMMAND_TAG);
            renderScriptAsScript(command, session, new ShellScript(COMMAND_TAG, "sh", "sc.sh", scriptCommand), 0);
        }

    }

    public void renderScriptAsScript(StringBuilder command, SNC_SSHSession session, ShellScript script, int fileIndex) throws SSHScriptTransferException
    {
        String midSysId = Config.get().getProperty(MIDConfigParameter.MID_SYS_ID);
        // Gives paths like /tmp/snc_<mid id>_42_1 for thread 42 and index 1, so threads running at
        // the same time do not share a file.
        String scriptName = SCRIPT_NAME_BASE + midSysId + "_" + Thread.currentThread().getId() + "_" + fileIndex;

        createFile(session, scriptName, script.getScript().toString());
        String matchContent = script.getOriginalMatch();
        int matchIndex = command.indexOf(matchContent);
        // Replaces the first occurrence with "executable path"; an empty executable leaves a
        // leading space before the path.
        command.replace(matchIndex, matchIndex + matchContent.length(), script.getExecutable()  + " " + scriptName);
    }

    public void encapsulateNonBourneShells(StringBuilder command, List<ShellScript> scripts, SNC_SSHSession session) throws SSHInvalidSessionException
    {
        if(isCsh(session))
        {
            //csh and tcsh are not handled yet, so encapsulate their command in a /bin/sh
            fRunInFile = true;
            // For csh, the header is added, the builder is registered as a script entry keyed by
            // the tag, and the command is then cut down to the tag; this order matters because the
            // same builder object is passed to the entry.
            command.insert(0, SCRIPT_HEADER);
            scripts.add(new ShellScript(COMMAND_TAG, "sh", null, command));
            command.replace(0, command.length(), COMMAND_TAG);
        }
    }

    public void prependPath(StringBuilder command, SNC_SSHSession session, SNC_SSHConfig config) throws SSHInvalidSessionException
    {
        // Path handling is skipped entirely unless the configuration asks for it.
        if(!config.isSetPath())
        {
            return;
        }

        boolean cshPath = isCsh(session);
        boolean bournePath = isBourneCompatibleShell(session);

        //If the shell isnt bourne neither c shell compat then don't attempt to set the path.
        String defaultPath;
        String pathSeparator;
        if (cshPath)
        {
            // The C shell gets the literal $PATH, expanded remotely, and an escaped separator;
            // Bourne shells get the session's known default path.
            defaultPath = "$PATH";
            pathSeparator = "\\:";
        }
        else if (bournePath)
        {
            defaultPath = session.getDefaultPath();
            pathSeparator = ":";
        }
        else
        {
            return;
        }

        String path = null;
        switch (config.getModifyPathMode())
        {
            case APPEND:
                // APPEND: default "/usr/bin:/bin" with modifier "/opt/x:/bin" drops the duplicate
                // "/bin" and gives "/usr/bin:/bin:/opt/x".
                path = defaultPath + getAppendee(defaultPath, config.getPathModifier(), pathSeparator);
                break;

            case REPLACE:
                // With an empty leading list nothing is stripped, and the separator that
                // `getAppendee` prefixes is removed, so the value is just the modifier ("/opt/x").
                path = getAppendee("", config.getPathModifier(), pathSeparator);
                path = path.isEmpty() ? path : path.substring(pathSeparator.length());
                break;

            case PREPEND:
                // PREPEND: the modifier comes first, followed by default entries it does not
                // already contain.
                path = config.getPathModifier() + getAppendee(config.getPathModifier(), defaultPath, pathSeparator);
                break;
        }

        if (cshPath)
        {
            path = "setenv PATH " + path;
        }
        else
        {
            // Set PATH explicitly, then export it.
            path = "PATH="+"\""+path+"\";export PATH";
        }

        //A multiline script gets the path on its own line, so that a first line starting with # is not commented out
        boolean multiline = command.indexOf("\n") >= 0;

        // The separator is inserted before the path at index 0, so the path ends up in front: "ls"
        // becomes "PATH=\"...\";export PATH; ls".
        command.insert(0, multiline ? "\n" : "; ");
        command.insert(0, path);

    }

    /**
     * Drops trailing entries already present in leading and joins the rest with the separator. For
     * leading "/a:/b" and trailing "/b:/c" the result is ":/c"; when nothing remains it returns
     * "".
     */
    private String getAppendee(String leading, String trailing, String pathSeparator)
    {
        //Strip things that are already included
        Set<String> ld = Sets.newHashSet();
        ld.addAll(StringUtil.split(leading, ":"));
        List<String> trParts = StringUtil.split(trailing, ":");
        Iterator<String> it = trParts.iterator();
        while(it.hasNext())
        {
            if (ld.contains(it.next()))
                it.remove();
        }

        String result = StringUtil.join(trParts, pathSeparator);
        return StringUtil.nil(result) ? "" : pathSeparator+result;
    }

    private void clearErrors()
    {
        fErrorMessage.setLength(0);
    }

    private void appendError(String msg)
    {
        fErrorMessage.append(msg);
        fErrorMessage.append("\n");
    }

    private void debug(String s)
    {
        if(fDebug)
        {
            fLogger.debug(s);
        }
    }

    /**
     * One line per message since the last reset.
     */
    public String getErrorMessage()
    {
        return fErrorMessage.toString();
    }

    public boolean isRunInFile()
    {
        return fRunInFile;
    }

    private boolean commandExceedsMaxSize(CharSequence command)
    {
        // Configured values above 1000 are clamped, so the property can lower the limit but never
        // raise it; the check counts characters, not bytes.
        int commandMaxBytes = Config.get().getIntProperty(MIDConfigParameter.SSH_MAX_COMMAND_BYTE_SIZE, DEFAULT_COMMAND_MAX_BYTES);
        //the value should be less than or equal to DEFAULT_COMMAND_MAX_BYTES
        commandMaxBytes = (commandMaxBytes > DEFAULT_COMMAND_MAX_BYTES) ? DEFAULT_COMMAND_MAX_BYTES : commandMaxBytes;

        return command.length() > commandMaxBytes;
    }

    /**
     * Return the name of the shell in use. Returns the name of the shell of the SSH connection
     * @param session
     * @return the shell e.g. "bash" or "csh"
     * @throws SSHInvalidSessionException
     */
    public String getShell(SNC_SSHSession session) throws SSHInvalidSessionException
    {
        // Unlocked fast path; the second read under the session lock ensures only one thread sends
        // the query for a session.
        if (session.getShell() != null)
        {
            return session.getShell();
        }
        String shell = null;
        synchronized (session)
        {
            shell = session.getShell();

            if (shell == null)
            {
                //Lookup the default shell type and cache with the current session.
                SSHExecutor exec = new SSHExecutor();
                debug("Shell compatibility command being executed: " + SSH_QUERY_SHELL_TYPE);
                boolean useTerminal = false;
                if (exec.execute(session, SSH_QUERY_SHELL_TYPE, useTerminal))
                {
                    Matcher mat = PAT_NAMER.matcher(exec.getStdOut());
                    // Output with no shell name yields "", which is cached like any other result
                    // and so not queried again.
                    shell = mat.find() ? mat.group(1) : "";
                }
                else
                {
                    // A csh answers the query with "no file for $0"; otherwise the shell stays unknown
                    shell = exec.getStdErr().toLowerCase().contains(CSH_RESPONSE) ? "csh" : "";
                }
                session.setShell(shell);
            }
        }
        return shell;
    }

    public boolean isSupportedShell(SNC_SSHSession session) throws SSHInvalidSessionException
    {
        return (isBourneCompatibleShell(session) || isCsh(session));
    }

    public boolean isSupportedShell(String shell)
    {
        return (isBourneCompatibleShell(shell) || isCsh(shell));
    }

    public boolean isCsh(SNC_SSHSession session) throws SSHInvalidSessionException
    {
        String shell = getShell(session);
        return isCsh(shell);
    }

    public boolean isCsh(String shell)
    {
        // Exact, case-sensitive membership; null is never a C shell.
        return (shell != null && C_SHELLS.contains(shell));
    }

    public boolean isBourneCompatibleShell(SNC_SSHSession session) throws SSHInvalidSessionException
    {
        String shell = getShell(session);
        return isBourneCompatibleShell(shell);
    }

    public boolean isBourneCompatibleShell(String shell)
    {
        // Exact, case-sensitive membership in the configured set; null is never Bourne-compatible.
        return (shell != null && fBourneCompatibleShells.contains(shell));
    }

    public String getSupportedShells()
    {
        // Iteration order of the union view follows the underlying hash sets, so the listed order
        // is not fixed.
        return fSupportedShells.toString();
    }
}
