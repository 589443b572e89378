/*
 * Finds out once per instance whether sudo works on the session's host and which commands it
 * allows. The first call to any package getter runs checkInitialized. That runs sudo -h to collect
 * option letters, then sudo -l, whose output parseSudoEntries turns into entries kept in listed
 * order. If either step fails, the instance is marked as having no sudo.
 */
package com.quavonia.mid.snc_ssh;

import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SudoState
{
    private static final String ALL = "ALL";
	private static final String NOPASSWD = "NOPASSWD";
	 
    /**
     * For each comma-separated item, skips an optional (runas) part and tags such as NOPASSWD:,
     * then captures the command up to the comma or line break.
     */
    private static final Pattern PAT_CMD_ENTRY = Pattern.compile("\\s*(?:\\(.*?\\))?\\s*(?:[A-Z]+:\\s*)*(.*?)(?:,|\\r|\\n)", Pattern.MULTILINE);
    /**
     * Picks only listing lines that start with a parenthesised run-as part, up to and including
     * the line break.
     */
    private static final Pattern PAT_CMD_LINE = Pattern.compile("\\s*\\(.*?\\)\\s*(.*?)(\\r|\\n)", Pattern.MULTILINE);
    private static final Pattern PAT_FLAGS = Pattern.compile("-([a-zA-Z]*)");

	private final boolean fDebug;
	private final SNC_SSHSession fSession;
	
	/**
	 * Kept in the order sudo lists them; SudoUtil reads the list from the end so later entries
	 * win.
	 */
	private final List<SudoEntry> fSudoEntries;  // LinkedList(!) of SudoEntry
	private final Set<Character> fSudoFlags;  // Character's
	private boolean fHasSudo;
	private volatile boolean fInitialized;
	
	// ------------------------------------------------------------------------
	
	public static class SudoEntry
	{
		boolean noPassword;
		String command;
	}

	// ------------------------------------------------------------------------

	public SudoState(SNC_SSHSession session, boolean debug)
	{
		fDebug = debug;
		fSession = session;
		fSudoEntries = Lists.newLinkedList();
		fSudoFlags = Sets.newHashSet();
	}
	
	/**
	 * Both probe steps get a fresh executor from here, so a subclass can supply its own.
	 */
	protected SSHExecutor makeExecutor() 
	{
		return new SSHExecutor();
	}

	private synchronized void checkInitialized()
	{
		if (fInitialized)
		{
			return;
		}
		
		// Set before probing, so a failed probe is never retried by later calls.
		fInitialized = true;
		SSHExecutor exec = makeExecutor();
		boolean useTerminal = true;
		String sudoHelpCmd = "sudo -h; exit 0";
		debug("Sudo help command: " + sudoHelpCmd);
		if (!exec.execute(fSession, sudoHelpCmd, useTerminal))
		{
			fHasSudo = false;
			return;
		}

		// Some systems don't have the -h flag with sudo.

		String results = exec.getStdOut();

		if (StringUtil.nil(results))
		{
		    results = exec.getStdErr();
		}
		
		// A shell error such as "bash: sudo: command not found" has "sh:" within the first four
		// characters, which counts as no sudo.
		int shIndex = results.indexOf("sh:");
		if (StringUtil.nil(results) || (shIndex > -1 && shIndex <= 3))
		{
			fHasSudo = false;
			return;
		}
		
		// Each -letters token adds all of its letters: "-AbE" records A, b and E, and SudoUtil
		// checks for E before adding -E.
		Matcher mat = PAT_FLAGS.matcher(results);
		while (mat.find())
		{
			String flags = mat.group(1);
			for (int i = 0; i < flags.length(); i++)
			{
				fSudoFlags.add(new Character(flags.charAt(i)));
			}
		}
		
		// Run the non-interactive (list) sudo command to list out the config
		
		String analyzeCmd = "sudo -S -p \"" + fSession.getPrivilegedCommandProcessor().getPasswordPrompt() + "\" -l";  
		exec = makeExecutor();
		useTerminal = true;
		debug("Sudo list command: " + analyzeCmd);
		if (!exec.execute(fSession, analyzeCmd, useTerminal))
		{
			fHasSudo = false;
			return;
		}

		fHasSudo = true;
		parseSudoEntries(exec.getStdOut(), fSudoEntries);
	}

	/**
	 * The line "    (root) NOPASSWD: /bin/ls, /usr/bin/cat *" gives the entries "/bin/ls" and
	 * "/usr/bin/cat .*". Both need no password, because NOPASSWD anywhere on a line applies to all
	 * its items, and * is turned into .* for regex matching.
	 */
	public static void parseSudoEntries(String output, List<SudoEntry> entries)
	{
		Matcher mat = PAT_CMD_LINE.matcher(output);
		while (mat.find())
		{
			String line = mat.group(0);
			Matcher entryMat = PAT_CMD_ENTRY.matcher(line);
			boolean noPassword = line.contains(NOPASSWD);
			
			while (entryMat.find())
			{
				SudoEntry se = new SudoEntry();
				se.noPassword = noPassword;
				se.command = ALL.equals(entryMat.group(1)) ? ALL : entryMat.group(1);
				se.command = se.command.replaceAll("\\*", ".*"); // sudoers wildcard to regex
				entries.add(se);
			}
		}
	}

	private void debug(String s)
	{
		if (fDebug)
		{
			Log.debug(s);
		}
	}
	
    // ------------------------------------------------------------------------

	List<SudoEntry> getSudoEntries()
	{
		// Every getter runs the probe first and returns the live collection or flag.
		checkInitialized();
		return fSudoEntries;
	}
	
	Set<Character> getSudoFlags()
	{
		checkInitialized();
		return fSudoFlags;
	}

	boolean getHasSudo()
	{
		checkInitialized();
		return fHasSudo;
	}
}
