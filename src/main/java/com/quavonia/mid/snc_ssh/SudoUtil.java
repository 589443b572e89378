package com.quavonia.mid.snc_ssh;

import com.glide.util.Guid;
import com.glide.util.StringUtil;
import com.google.common.collect.Lists;
import com.quavonia.mid.creds.Credential;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites each "sudo X" segment according to the sudo -l entries. Every branch that does not call
 * trySudo drops the "sudo " prefix, so X runs without privilege.
 */
public class SudoUtil
{
    private static final String ALL = "ALL";
    private static final Pattern PAT_NO_PATH = Pattern.compile("(/.*/)(.*)");
    /**
     * Captures the text after "sudo" up to the first shell punctuation or line end. "sudo ls /tmp;
     * pwd" gives "ls /tmp" and ";". The punctuation is put back afterwards.
     */
    private static final Pattern PAT_SUDO = Pattern.compile("\\bsudo\\s+(.*?)([;&|<>#()']|$)", Pattern.MULTILINE);
    
	private static final String PASSWORD_PROMPT_BASE = "___SNC_PWD_PROMPT___";
    public static final String BAD_PASSWORD_PROMPT = "Sorry, try again.";

	private final SNC_SSHSession fSession;
	private final Credential fCredential;
	private final String fPasswordPrompt;
	private final SudoState fSudoState;

	// ------------------------------------------------------------------------

	
	public SudoUtil(SNC_SSHSession session, Credential cred, SudoState sudoState)
	{
		fSession = session;
		fCredential = cred;
		fSudoState = sudoState;
		// The random suffix makes the prompt distinguishable from ordinary output.
		fPasswordPrompt = PASSWORD_PROMPT_BASE + Guid.generateRand();
	}

	// ---------------------------------------------------------------------------------

	public static boolean needsSudo(String cmd)
	{
		// matches() needs the whole string. "sudo ls; pwd" is true and "echo; sudo ls" is false.
		return PAT_SUDO.matcher(cmd).matches();
	}
	
	public SudoizeResult sudoize(StringBuilder command, List<ShellScript> scripts, boolean mustSudo)
	{
		StringBuilder warningMessage = new StringBuilder();
		boolean needsTerminal = false;

		for (ShellScript script: scripts)
		{
			SudoizeResult curResult = sudoizeCommand(script.getScript());
			warningMessage.append(curResult.getWarningMessage());
			needsTerminal |= curResult.getNeedsTerminal();
		}

		// The prefix is added only when no script already used sudo.
		if(mustSudo && !needsTerminal){
			command.insert(0, "sudo ");
		}
		
		SudoizeResult curResult = sudoizeCommand(command);
		warningMessage.append(curResult.getWarningMessage());
		needsTerminal |= curResult.getNeedsTerminal();
		
		return new SudoizeResult(warningMessage, needsTerminal);
	}
	
    /**
     * Manipulates the command as specified by SNC_SSHConfig.
     * 
     * @param command
     * 
     * @return The warning messages and whether sudo was used.
     */
	private SudoizeResult sudoizeCommand(StringBuilder command)
	{
		SNC_SSHConfig config = fSession.getConfig();
		StringBuilder warningMessage = new StringBuilder();
		StringBuffer result = new StringBuffer();

		/* When running as root, we don't need sudo and what would sudo do
		 * if it was there anyway.
		 * 
		 * For reg users, if command starts with sudo, use a matching one of
		 * SudoEntry.command to see what to do. If no match, warning.
		 * 
		 *  And then the sudoEntry.noPassword indicates if a password
		 *  must be available
		 */
		
		boolean useSudo = false;
        Matcher mat = PAT_SUDO.matcher(command);
        while (mat.find())
        {
        	String sudoCmdIn = mat.group(1);
        	String sudoCmdOut = sudoCmdIn;
        	String punctuation = mat.group(2);
        	
        	if (!fCredential.getUsername().equals("root"))
        	{
        		if (fSudoState.getHasSudo())
        		{
        			if (isAllowed(sudoCmdIn))
        			{
        				if (isPasswordRequired(sudoCmdIn))
        				{
	        				String password = fCredential.getPassword();
	        				if (!StringUtil.nil(password))
	        				{
	        					sudoCmdOut = trySudo(config, sudoCmdIn, fCredential.getPassword());
	        					useSudo = true;
	        				}
	        				else
	        				{
	        					tryNoSudo("User requires password for this command with sudo, but no password supplied: " + sudoCmdIn, warningMessage);
	        				}
        				}
        				else
        				{
        					sudoCmdOut = trySudo(config, sudoCmdIn, null);
        					useSudo = true;
        				}
        			}
        			else
        			{
        				tryNoSudo("User has no right to use this command with sudo: " + sudoCmdIn, warningMessage);
        			}
        		}
        		else
        		{
        			tryNoSudo("The sudo command is not present, or user has no right to use it", warningMessage);
        		}
        	}
        	else
        	{
				tryNoSudo(null, warningMessage);
        	}

        	mat.appendReplacement(result, Matcher.quoteReplacement(sudoCmdOut + punctuation));
        }
        
        mat.appendTail(result);
        command.replace(0, command.length(), result.toString());
    	return new SudoizeResult(warningMessage, useSudo);
	}
	
	private void tryNoSudo(String msg, StringBuilder warningMessage)
	{
		if (StringUtil.notNil(msg))
		{
			if (warningMessage.length() > 0)
			{
				warningMessage.append("; ");
			}

			warningMessage.append(msg);
		}
	}

	private String trySudo(SNC_SSHConfig config, String sudoCmd, String password)
	{
		StringBuilder result = new StringBuilder();

		{
			result.append("sudo -S -p \"").append(fPasswordPrompt).append("\" ");
			// -S reads the password from stdin when the prompt appears.
			if (config.isPreserveEnvironmentInSudo() && fSudoState.getSudoFlags().contains(new Character('E')))
			{
				// -E only when enabled in the config and supported by sudo
				result.append("-E ");
			}
		}
		
		result.append(sudoCmd);
		return result.toString();
	}

	// ------------------------------------------------------------------------

	public boolean isAllowed(String cmd)
	{
		return getLastMatch(cmd) != null;
	}

	public boolean isPasswordRequired(String cmd)
	{
		SudoState.SudoEntry se = getLastMatch(cmd);
		// A command with no matching entry is treated as needing no password.
		return se == null ? false : !se.noPassword;
	}

	public boolean hasFlag(char flag)
	{
		return fSudoState.getSudoFlags().contains(new Character(flag));
	}
	
	public boolean hasSudo()
	{
		return fSudoState.getHasSudo();
	}
	
	public String getPasswordPrompt()
	{
	    return fPasswordPrompt;
	}

	// ------------------------------------------------------------------------

	/**
	 * Return the last match, which is the first match found when traversing the
	 * list in reverse, because entries are added in the order sudo lists them.
	 */
	private SudoState.SudoEntry getLastMatch(String cmd)
	{
		cmd = cmd.trim();
		// Entries are searched from the end, so the last matching sudoers line wins.
		for (SudoState.SudoEntry se : Lists.reverse(fSudoState.getSudoEntries()))
		{
			// Identity works because "ALL" literals are interned and SudoState stores that
			// constant.
			if (se.command == ALL)
			{
				return se;
			}
			
			// An entry with arguments must match to the end, while a bare entry allows any
			// arguments. "/bin/ls" accepts "/bin/ls -l", but "/bin/ls /tmp" accepts only itself.
			String glob = se.command.contains(" ") ? "$" : se.command.endsWith("/") ? ".*" : "(\\s.*)?";

			// Match for commands that already have a path

			if (cmd.matches("^" + se.command + glob))
			{
				return se;
			}

			// As a courtesy, we try for a match on the entry with its path trimmed in case the
			// cmd came through unpathed.  An entry like "/etc/init.d/httpd *" is then
			// also tried as "httpd *"

			if (!cmd.startsWith("/"))
			{
				Matcher mat = PAT_NO_PATH.matcher(se.command);
				if (mat.matches() && cmd.matches("^" + mat.group(2) + glob))
				{
					return se;
				}
			}
		}

		return null;
	}
	
	static String escapedPassword(String password)
	{
		// Turns each single quote into '\'' for use inside a single-quoted shell string: "a'b"
		// becomes "a'\''b".
		return password.replace("'", "'\\''");
	}
	
	public static class SudoizeResult{
		private StringBuilder fWarningMessage = null;
		private boolean fNeedsTerminal;
		
		public SudoizeResult(StringBuilder warningMessage, boolean needsTerminal){
			fWarningMessage = warningMessage;
			fNeedsTerminal = needsTerminal;
		}
		
		public String getWarningMessage(){
			return fWarningMessage.toString();
		}
		
		public boolean getNeedsTerminal(){
			return fNeedsTerminal;
		}
	}
}
