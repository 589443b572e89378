/*
 * Rewrites a command before it runs over SSH: it fills ${name} parameters, turns ${file:name}
 * references into inline shell functions or uploaded script files, expands ${sudo:...} markers in
 * script bodies and can put a PATH setting in front. When renderScriptsAsFuncs returns false it
 * leaves the command as it was and sets the run-in-file flag, which calls for
 * renderScriptsAsScripts instead. Each instance keeps an error buffer, that flag (which is only
 * ever set, never cleared) and a queue of uploaded paths. cleanup must get the session before it
 * closes so those files are deleted. The remote shell is detected once, stored on the session, and
 * decides most of the choices.
 */
package com.quavonia.mid.snc_ssh;

import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.google.common.collect.Sets;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.ssh.api.SCPClient;
import com.draritra.ssh.api.jobs.PutFileJob;

import java.io.IOException;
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

public class ShellUtil 
{
	private static final String SSH_QUERY_SHELL_TYPE = "echo $0";
	private static final String FUNC_BASE = "snc_func_";
	private static final String SCRIPT_NAME_BASE = "/tmp/snc_";
	private static final String SCRIPT_HEADER = "#!/bin/sh\n";

    /**
     * Takes the last path segment of the echoed $0 and drops any leading dashes: "-bash" gives
     * "bash" and "/bin/ksh" gives "ksh".
     */
    private static final Pattern PAT_NAMER = Pattern.compile("-*([^/^\\s]+)$");
    /**
     * Matches ${name} but never ${file:...} or ${sudo:...}, so those markers are left for
     * loadScripts and handleSudoInScripts; a name cannot contain a newline or a closing brace.
     */
    private static final Pattern PAT_SIMPLE_SUB = Pattern.compile("\\$\\{(?!file:|sudo:)([^\\n}]*)}", Pattern.MULTILINE | Pattern.DOTALL);
    /**
     * Group 1 is the whole reference, group 2 the interpreter before it and group 3 the parameter
     * name: "bash ${file:s1}" gives "bash" and "s1". The interpreter must start at the beginning
     * of a line or after whitespace; otherwise group 2 is empty.
     */
    private static final Pattern PAT_SCRIPT_SUB = Pattern.compile("(?<=^|\\s)(([A-Za-z0-9._-]*)\\s*\\$\\{file:([^\\n}]*)})", Pattern.MULTILINE | Pattern.DOTALL);
    private static final Pattern PAT_SUDO_SUB = Pattern.compile("\\$\\{sudo:([^\\n}]*)}", Pattern.MULTILINE | Pattern.DOTALL);
    
    /**
     * The whole command is reduced to this marker when it moves into a script file, and
     * renderScriptAsScript then swaps the marker for the line that runs that file.
     */
    private static final String COMMAND_TAG = "CommandGoesHere";
    /**
     * Also serves as an upper bound: commandExceedsMaxSize cuts any larger configured limit down
     * to this value.
     */
    private static final int DEFAULT_COMMAND_MAX_BYTES = 1000;
	
	/**
	 * Shells that can define and call sh-style functions; scripts for any other interpreter are
	 * run from files.
	 */
	private static final String[] FUNC_SHELLS_ARRAY = { "sh", "bash", "ksh"};
    private static final Set<String> FUNC_SHELLS = new HashSet<String>(Arrays.asList(FUNC_SHELLS_ARRAY));
	private static final String[] C_SHELLS_ARRAY = { "tcsh", "csh" };
	private static final Set<String> C_SHELLS = new HashSet<String>(Arrays.asList(C_SHELLS_ARRAY));

	/** Error text a C shell gives for "echo $0" */
	private static final String CSH_RESPONSE = "no file for $0";
	private final boolean fDebug;
	
	// Class state
	
	private StringBuilder fErrorMessage = new StringBuilder();
	/**
	 * Set once the command must run from uploaded files; nothing resets it.
	 */
	private boolean fRunInFile;
	/**
	 * Remote paths written by createFile, deleted first-in first-out by removeTempFiles.
	 */
	private Queue<String> fFiles = new LinkedList<String>();

	// ------------------------------------------------------------------------

	public static final String SUPPORTED_SHELLS = Sets.union(FUNC_SHELLS, C_SHELLS).toString();

	// ------------------------------------------------------------------------
	
	public ShellUtil(boolean debug)
	{
		fDebug = debug;
	}
	
	/**
	 * Called to resolve all the simple parameters in supplied in the command,
	 * if any.  Note that this modifies the incoming command.  Note that this
	 * may result in a command that is not executable - "ls /tmp/${foo}.txt" 
	 * becomes "ls /tmp/someparameter.txt". 
	 * 
	 * @param command
	 */
	public void handleSimpleParameterSubstitution(StringBuilder command, Map<String,String> params)
	{
		// Only this method clears the errors, so any messages appended by earlier calls on this
		// instance are lost here.
		clearErrors();
		StringBuffer result = new StringBuffer();
		Matcher mat = PAT_SIMPLE_SUB.matcher(command);
		while (mat.find())
		{
			String paramName = mat.group(1);
			// A missing or empty value inserts the literal 'NO_PARAMETER' and records an error, so
			// no ${...} text is left behind.
			String param = params.containsKey(paramName) ? params.get(paramName) : null;
			if (StringUtil.nil(param))
			{
				appendError("Parameter does not exist: " + paramName);
				param = "'NO_PARAMETER'";
			}

			// quoteReplacement stops a $ or backslash in the value from being read as a group
			// reference.
			mat.appendReplacement(result, Matcher.quoteReplacement(param));	
		}
		
		mat.appendTail(result);
		command.replace(0, command.length(), result.toString());
	}
	
	/**
	 * Creates the named file with contents.  The file is added to be looked at
	 * by cleanup().
	 * 
	 * @param filePath
	 * @param command
	 * @throws IOException
	 */
	private void createFile(SNC_SSHSession session, String filePath, String command) throws IOException
    {       
        // Carriage returns are stripped so CRLF text runs under a Unix shell. The SCP size is the
        // length of the same default-charset bytes that are written.
        command = command.replaceAll("\r", "");
        SCPClient scpClient = session.getSession().getSCPClient();
        PutFileJob.SNCOutputStream os = scpClient.put(filePath, command.getBytes().length);
        ByteBuffer buf = ByteBuffer.wrap(command.getBytes());
        os.write(buf);
        // The path is queued only after the write, so an upload that throws is never queued for
        // deletion.
        fFiles.add(filePath);
    }
    
    /**
     * Called when a connection is about to be closed.  Used to cleanup
     * oddments, like temporary files.
     * 
     * @param session
     */
    public void cleanup(SNC_SSHSession session)
    {
    	removeTempFiles(session);
    }

     /**
	 * Lovingly rips away at any tempfiles that have been thought up.
	 * 
	 * @param session
	 */
    private void removeTempFiles(SNC_SSHSession session)
    {
    	SNC_SSHConfig config = session.getConfig();
    	// The remove command comes from configuration and defaults to "rm -f"; each file gets its
    	// own SSH execution with the session's command timeout.
    	String command = Config.get().getProperty(MIDConfigParameter.SSH_ALTERNATE_RM, "rm -f") + " ";
		String file;

		// poll empties the queue as it goes, so a second cleanup finds nothing to remove.
		while ((file = fFiles.poll()) != null)
		{
    		SSHExecutor exec = new SSHExecutor(); 
    		exec.setCommandExecutor(); 
    		exec.setTimeoutMS(config.getCommandTimeoutMS());
			exec.execute(session, command + file, false);
		}

        fFiles.clear();
    }
    
    /**
     * Wraps a script body as a named function: "ls\r\necho hi" under snc_func_1 becomes
     * "snc_func_1()\n{\nls\necho hi\n}\n\n". Splitting on \r?\n\r? also drops carriage returns.
     */
    private void genFunc(String scriptName, CharSequence param, StringBuilder result)
    {
    	String[] lines = param.toString().split("\\r?\\n\\r?");
    	result.append(scriptName);
    	result.append("()\n{\n");

    	for (String line : lines)
    	{
    		result.append(line);
    		result.append("\n");
    	}

    	result.append("}\n\n");
	}

	/**
	 * Looks up the body of each ${file:name} reference in params. An interpreter other than sh,
	 * bash or ksh, including none at all, sets the run-in-file flag. A missing body becomes
	 * 'NO_PARAMETER' and its error is appended without clearing earlier ones.
	 */
	public List<ShellScript> loadScripts(CharSequence command, Map<String,String> params)
	{
		List<ShellScript> results = new ArrayList<ShellScript>();
		Matcher mat = PAT_SCRIPT_SUB.matcher(command);
		while (mat.find())
		{
			String fullMatch = mat.group(1);
			String executable = mat.group(2);
			String scriptName = mat.group(3);
			String script = params.get(scriptName);
			if (StringUtil.nil(script))
			{
				appendError("Parameter does not exist: " + scriptName);
				script = "'NO_PARAMETER'";
			}
			
			if (!FUNC_SHELLS.contains(executable))
			{
				fRunInFile = true;
			}
			
			results.add(new ShellScript(fullMatch, executable, scriptName, script));
		}
		
		return results;
	}

	/**
	 * Tries to inline every script as a function defined ahead of the command. Returns false, with
	 * the flag set and the command unchanged, when a file is already required, the shell is a C
	 * shell or cannot use functions, or the command is too long before or after the functions are
	 * added. With no scripts and none of those conditions, it returns true and changes nothing.
	 */
	public boolean renderScriptsAsFuncs(StringBuilder command, SNC_SSHSession session, List<ShellScript> scripts)
	{
		if (fRunInFile || isCsh(session) || commandExceedsMaxSize(command))
		{
			fRunInFile = true;
			return false;
		}
		
		if (scripts.size() == 0)
		{
			return true;
		}

		if (!FUNC_SHELLS.contains(getShell(session)))
		{
			fRunInFile = true;
			return false;
		}

		// The command has supported script(s) in it, so process accordingly
		
		StringBuilder funcyCommand = new StringBuilder(command);
		StringBuilder funcs = new StringBuilder();
		int funcNum = 1;
		for (ShellScript script : scripts)
		{
			// Two scripts give snc_func_1 and snc_func_2. The first occurrence of each reference,
			// interpreter included, is replaced by its function name, so "bash ${file:a}" becomes
			// "snc_func_1".
			String funcName = FUNC_BASE + funcNum++;
			genFunc(funcName, script.getScript(), funcs);
			String matchContent = script.getOriginalMatch();
			int matchOffset = funcyCommand.indexOf(script.getOriginalMatch());
			funcyCommand.replace(matchOffset, matchOffset + matchContent.length(), funcName);
		}
		
		// The definitions go in front of the call sites so every function exists before it is
		// called.
		funcyCommand.insert(0, funcs);
		if (commandExceedsMaxSize(funcyCommand))
		{
			fRunInFile = true;
			return false;
		}
		
		// The caller's builder changes only here, after the final size check has passed.
		command.replace(0, command.length(), funcyCommand.toString());
		return true;
	}

	/**
	 * Compares the character count with the configured limit, capped at DEFAULT_COMMAND_MAX_BYTES:
	 * a setting of 4000 still gives 1000, and 500 gives 500.
	 */
	private boolean commandExceedsMaxSize(CharSequence command)
	{
		int commandMaxBytes = Config.get().getIntProperty(MIDConfigParameter.SSH_MAX_COMMAND_BYTE_SIZE, DEFAULT_COMMAND_MAX_BYTES); 
		
		commandMaxBytes = (commandMaxBytes > DEFAULT_COMMAND_MAX_BYTES ? DEFAULT_COMMAND_MAX_BYTES : commandMaxBytes);
		
		return command.length() > commandMaxBytes;
	}

	/**
	 * Uploads each script to a numbered file, counting from 1, and points the command at it. If
	 * the result is still too long, or the shell is a C shell, the whole command is written to
	 * file index 0 behind a #!/bin/sh header, and the command becomes "sh" plus that path.
	 */
	public void renderScriptsAsScripts(StringBuilder command, SNC_SSHSession session, List<ShellScript> scripts)
	{
		int scriptNum = 1;
		for (ShellScript script : scripts)
		{
			renderScriptAsScript(command, session, script, scriptNum++);
		}
		
		if (commandExceedsMaxSize(command) || isCsh(session))
		{
			StringBuilder scriptCommand = new StringBuilder(SCRIPT_HEADER).append(command);
			command.replace(0, command.length(), COMMAND_TAG);

			// We'll treat the converted command just like a script - reusing all our handling of script bodies here.
			renderScriptAsScript(command, session, new ShellScript(COMMAND_TAG, "sh", "sc.sh", scriptCommand), 0);
		}
	}

	public void renderScriptAsScript(StringBuilder command, SNC_SSHSession session, ShellScript script, int fileIndex)
	{
	    String midSysId = Config.get().getProperty(MIDConfigParameter.MID_SYS_ID);
		// The name joins the configured MID_SYS_ID value, the thread id and the index, for example
		// /tmp/snc_<value>_57_2 for index 2 on thread 57, so scripts of one command and of
		// concurrent threads get different paths.
		String scriptName = SCRIPT_NAME_BASE + midSysId + "_" + Thread.currentThread().getId() + "_" + fileIndex;

		try
		{
			createFile(session, scriptName, script.getScript().toString());
		}
		catch (IOException e)
		{
			// A failed upload is only recorded as an error; the command is still rewritten to run
			// the file.
			appendError("Unable to SCP script file to target: " + scriptName + ", exception: " + e.getMessage());
		}

		String matchContent = script.getOriginalMatch();
		int matchIndex = command.indexOf(matchContent);
		// Only the first occurrence of the reference is replaced, by the interpreter, a space and
		// the remote path.
		command.replace(matchIndex, matchIndex + matchContent.length(), script.getExecutable() + " " + scriptName);
	}
	
	/**
	 * Rewrites each ${sudo:cmd} marker in the bodies in place, so "${sudo:ls /root}" becomes "sudo
	 * ls /root". A body with no marker is left as it was. If sudo is mandatory, scripts exist and
	 * none of them has a marker, the flag is set.
	 */
	public void handleSudoInScripts(List<ShellScript> scripts, boolean mustSudo)
	{
		boolean sudoInScript = false;
		for (ShellScript scriptBlob : scripts)
		{
			boolean sudoInCurScript = false;
			StringBuilder script = scriptBlob.getScript();
			Matcher mat = PAT_SUDO_SUB.matcher(script);
			StringBuffer scriptOut = new StringBuffer();
			while (mat.find())
			{
				sudoInCurScript = true;
				mat.appendReplacement(scriptOut, Matcher.quoteReplacement("sudo "+ mat.group(1)));
			}
			if(sudoInCurScript){
				sudoInScript = true;
				mat.appendTail(scriptOut);
				script.replace(0, script.length(), scriptOut.toString());
			}
		}
		if(mustSudo && !scripts.isEmpty() && !sudoInScript){
			fRunInFile = true;
		}
	}
	
	/**
	 * Adds the #!/bin/sh header, records the command as a script under the COMMAND_TAG marker and
	 * reduces the command to that marker, so rendering the scripts as files runs it under sh.
	 */
	public void encapsulateNonBourneShells(StringBuilder command, List<ShellScript> scripts, SNC_SSHSession session)
	{
		// On a C shell the command is wrapped in a Bourne shell script file
		
		if (isCsh(session))
		{
			fRunInFile = true;
			command.insert(0, SCRIPT_HEADER);
			scripts.add(new ShellScript(COMMAND_TAG, "sh", null, command));
			command.replace(0, command.length(), COMMAND_TAG);
		}
	}

	/**
	 * Does nothing unless the config asks for a path setting and the shell is a C or
	 * Bourne-compatible shell.
	 */
	public void prependPath(StringBuilder command, SNC_SSHSession session, SNC_SSHConfig config) 
	{
		if(!config.isSetPath()){
			return;
		}

		boolean cshPath = isCsh(session);
		boolean bournePath = isBourneCompatibleShell(session);
			
		String defaultPath;
		String pathSeparator;
		if(cshPath){
			defaultPath = "$path";
			pathSeparator = " ";
		}else if(bournePath){
			defaultPath = session.getDefaultPath();
			pathSeparator = ":";
		}else{
			return;
		}
		String path = null;
        
		// On a Bourne shell with default /usr/bin:/bin and modifier /opt/x:/bin, APPEND gives
		// /usr/bin:/bin:/opt/x, REPLACE gives /opt/x:/bin and PREPEND gives /opt/x:/bin:/usr/bin.
		// On a C shell, APPEND gives "set path = ( $path /opt/x /bin )".
		switch(config.getModifyPathMode()){
		case APPEND:
			path = defaultPath + getAppendee(defaultPath, config.getPathModifier(), pathSeparator);
			break;
		case REPLACE:
			path = getAppendee("", config.getPathModifier(), pathSeparator);
			path = path.isEmpty() ? path : path.substring(pathSeparator.length());
			break;
		case PREPEND:
			path = config.getPathModifier() + getAppendee(config.getPathModifier(), defaultPath, pathSeparator);
			break;
		}
		if(cshPath){
			path = "set path = ( " + path + " )" ;
		}else{
			path = "PATH=\"" + path + "\""; 
		}
		
		// A multi-line command gets the assignment on its own line; a single line gets "; ", as in
		// PATH="..."; ls.
		boolean multiline = ( command.indexOf("\n") >= 0);
		command.insert(0, multiline ? "\n" : "; ");
		command.insert(0,path);
	}
	
	/**
	 * Returns the colon-separated trailing entries that are not already in leading, joined by
	 * pathSeparator and prefixed with it, or "" when none remain: leading /usr/bin:/bin and
	 * trailing /opt/x:/bin give ":/opt/x".
	 */
	private String getAppendee(String leading, String trailing, String pathSeparator)
	{
		Set<String> ld = Sets.newHashSet();
		ld.addAll(StringUtil.split(leading,":"));
		List<String> trParts = StringUtil.split(trailing,":");
		
		Iterator<String> it = trParts.iterator();
		while(it.hasNext()){
			if(ld.contains(it.next())){
				it.remove();
			}
		}
		String result = StringUtil.join(trParts, pathSeparator);
		
		return StringUtil.nil(result) ? "" : pathSeparator + result;
	}

	// ------------------------------------------------------------------------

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
		if (fDebug)
		{
			Log.debug(s);
		}
	}
	
	// ------------------------------------------------------------------------

	public String getErrorMessage()
	{
		return fErrorMessage.toString();
	}
	
	public boolean isRunInFile()
	{
		return fRunInFile;
	}
	
	// ------------------------------------------------------------------------	
	
	public String getShell(SNC_SSHSession session)
	{
		// An unlocked fast path; the value is read again under the session lock so only one thread
		// runs the probe.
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
				SSHExecutor exec = new SSHExecutor();
				debug("Shell compatibility command being executed: " + SSH_QUERY_SHELL_TYPE);
				boolean useTerminal = false;
				
				// A C shell fails "echo $0" with "no file for $0" on stderr, which maps to "csh".
				// Any other failure stores "", and so does output with no usable name, so the
				// probe is not repeated and the shell counts as unsupported.
				if (exec.execute(session, SSH_QUERY_SHELL_TYPE, useTerminal))
				{
					Matcher mat = PAT_NAMER.matcher(exec.getStdOut());
					shell = mat.find() ? mat.group(1) : "";
				}
				else
				{
					shell = exec.getStdErr().toLowerCase().contains(CSH_RESPONSE) ? "csh" : "";
				}

				session.setShell(shell);
			}
		}

		return shell;
	}

	public boolean isSupportedShell(SNC_SSHSession session)
	{
		// Check both C-type shells and Bourne-type shells
		return this.isBourneCompatibleShell(session) || this.isCsh(session);
	}

	public boolean isCsh(SNC_SSHSession session)
	{
		String shell = getShell(session);

		return shell != null && C_SHELLS.contains(shell);
	}

	public boolean isBourneCompatibleShell(SNC_SSHSession session)
	{
		String shell = getShell(session);
		
		return shell != null && FUNC_SHELLS.contains(shell);
	}

}
