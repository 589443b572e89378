/*
 * Detects, once per JVM, which PowerShell executable to use and whether it reports major version 2
 * or higher. get() builds the singleton under the class lock and runs init(), which starts the
 * executable to print its version and sets fIsUsable from the output; the result is cached, so
 * PowerShell installed later is not seen.
 */
package com.quavonia.mid.probe.util;

import com.glide.util.ProcessRunner;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class PowershellStatus {
    public static final String POWERSHELL_NOT_FOUND_ERROR = "Powershell v2.0 or higher not found on this system.";
    public static final String POWERSHELL_EXE = "powershell.exe";
	public static final String GET_VERSION_CMD = "(get-host).version.major";
	private static final Logger fLogger = LoggerFactory.getLogger(PowershellStatus.class);
	private static PowershellStatus fPowershellStatus;

	private String fExecutable;
	private boolean	fIsUsable;

	public static synchronized PowershellStatus get() {
		if (fPowershellStatus == null) {
			fPowershellStatus = new PowershellStatus();
			fPowershellStatus.init();
		}
		return fPowershellStatus;
	}

	public String getExecutable() {
		return fExecutable;
	}

	public boolean isUsable() {
		return fIsUsable;
	}

	private void init() {
		// POWERSHELL_PATH names the folder of powershell.exe; unset or empty falls back to the bare name.
		String path = Config.get().getProperty(MIDConfigParameter.POWERSHELL_PATH);
		fExecutable = StringUtil.nil(path) ? POWERSHELL_EXE
				: (path.endsWith(java.io.File.separator) ? path : path + java.io.File.separator) + POWERSHELL_EXE;
		String cmd = String.format("%s -noninteractive -nologo -noprofile -command \"%s\"", fExecutable, GET_VERSION_CMD);
		// Result is the major version number - test to see if >= 2
		ProcessRunner pr = new ProcessRunner();
		pr.setCloseOutputToStart(true);
		pr.runCommand(cmd);
		String stdOut = pr.getOutput();
		// Output 5 makes PowerShell usable; output 1 leaves fIsUsable false without a log, and
		// non-numeric output takes the logging branch below.
		if (StringUtil.isPositiveInteger(stdOut)) {
			try {
				int version = StringUtil.parseInt(stdOut, -1);
				if (version >= 2) {
					fIsUsable = true;
				}
			} catch (Exception e) {
				fLogger.warn("Powershell will not be avaialble due to the exception in PowershellStatus class.", e);
			}
		} else {
			// Standard error goes into the warning when present; the command and its output are
			// logged only when stderr is empty.
			String stdErr = pr.getError();
			if (StringUtil.notNil(stdErr)) {
				fLogger.warn("Error encountered when invoking PowerShell: %s", stdErr);
			} else {
				fLogger.warn("Powershell will not be available due to the result from running '%s' is %s", cmd, stdOut);
			}
		}
	}
}
