/*
 * Runs PowerShell scripts and Windows shell commands through the inherited ProcessRunner once
 * PowershellStatus has confirmed a usable PowerShell. executeScript fills POWERSHELL_CMD_TEMPLATE
 * with the detected executable and a quoted script path plus arguments; runWindowsCommand passes a
 * command to the given shell's /C flag, prefixed with a UTF-8 code page switch unless configured
 * off.
 */
package com.quavonia.mid.probe.util;

import com.glide.util.ProcessRunner;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;

import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PowershellProcessRunner extends ProcessRunner {

	private static final String	POWERSHELL_EXE_PARAM	= "${powershell}";
	private static final String	SCRIPT_PARAM	= "${script}";
	/**
	 * Expands to, for example, powershell.exe -executionpolicy unrestricted ... -command "& {&
	 * <script>; exit $LASTEXITCODE}", so the script's exit code becomes the exit code of the
	 * process.
	 */
	private static final String	POWERSHELL_CMD_TEMPLATE	= String.format("%s -executionpolicy unrestricted -noninteractive -nologo -noprofile -command \"& {& %s; exit $LASTEXITCODE}\"", POWERSHELL_EXE_PARAM, SCRIPT_PARAM);
	private static final String WINDOWS_UTF8_CODEPAGE = "65001";

	private final PowershellStatus	fPsStatus	= PowershellStatus.get();

	/**
	 * Throws when PowerShell is missing or older than version 2, so a runner never exists without
	 * a usable executable.
	 */
	public PowershellProcessRunner() {
		if (!fPsStatus.isUsable()) {
			throw new RuntimeException(PowershellStatus.POWERSHELL_NOT_FOUND_ERROR);
		}
		setCloseOutputToStart(true);
		setLogCommandError(false);
	}

	@Override
	protected String getThreadName(String[] command) {
		// We may be passed a huge command which contains script text. Just extract the remote server if it exists
		String s = StringUtil.join(command, " ");
		// Captures the text between "-computer '" and the next "' -"; for "... -computer 'srv01'
		// -x" the thread is named "Powershell is executing against: srv01".
		Pattern computer = Pattern.compile(".*-computer '(.*?)' -");
		Matcher mat = computer.matcher(s);
		if (mat.find()) {
			s = "Powershell is executing against: "+mat.group(1);
		} else {
			s = "Powershell is executing...";
		}
		return s;
	}

	/**
	 * Performs execution of the given command in the given shell using the Windows /C flag
	 * Will pass UTF-8 character encoding so command handles all Unicode chars
	 * e.g. chcp 65001 >nul 2>&1 & <CMD>
	 * @param shell String
	 * @param command String
	 * @param timeout Duration
	 * @return int An exit code
	 */
	public int runWindowsCommand(String shell, String command, Duration timeout) {
		String[] cmd = new String[3];
		cmd[0] = shell;
		cmd[1] = "/C";
		cmd[2] = getCommandForPowershell(command);
		return runCommand(cmd, timeout);
	}

	private String getCommandForPowershell(String command) {
		// Pass UTF-8 character encoding CHCP 65001 so command interprets all Unicode chars
		if (Config.get().getBooleanProperty(MIDConfigParameter.POWERSHELL_ENFORCE_UTF8, true)) {
			// For the command dir this gives "chcp 65001 >nul 2>&1 & dir", with chcp's output
			// hidden; the prefix is also added when the property is unset.
			return "chcp " + WINDOWS_UTF8_CODEPAGE + " >nul 2>&1 & " + command;
		}
		return command;
	}

	/**
	 * 
	 * @param timeout
	 * @param file
	 * @param arguments
	 * @return the exit code
	 */
	public int executeScript(Duration timeout, File file, String... arguments) {
		return executeScript(timeout, file.getAbsolutePath(), arguments);
	}

	/**
	 * 
	 * @param timeout
	 * @param filePath
	 * @param arguments
	 * @return the exit code
	 */
	public int executeScript(Duration timeout, String filePath, String... arguments) {
		// filePath needs to be surrounded in \" " if it has any spaces (embedded space)
		String scriptCmd = "\\\"" + filePath + "\\\" " + String.join(" ", arguments);
		String psCmd = POWERSHELL_CMD_TEMPLATE.replace(POWERSHELL_EXE_PARAM, fPsStatus.getExecutable()).replace(SCRIPT_PARAM, scriptCmd);
		return runCommand(psCmd, timeout);
	}

}
