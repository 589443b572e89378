/*
 * Builds a WinExec.exe command line from a target (one host or a host file), optional credentials,
 * and exactly one of a script, a job or a program. The values come from a constructor, or from
 * runRemoteCommand for the program. execute first calls initializeCheck, then appends the options
 * in a fixed order. runWinExec launches the executable through BufferedStreamProcessRunner and
 * returns the captured output. On a non-zero exit it returns null, logs the call with the password
 * masked, and reports the error to the probe if one was set.
 */
package com.quavonia.mid.probe.winexec;

import com.quavonia.mid.probe.AProbe;
import com.quavonia.mid.probe.winexec.util.BufferedStreamProcessRunner;
import com.quavonia.mid.services.FileSystem;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.discovery.IDiscoveryConstants;

import java.io.File;

public class WinExecHelper implements IDiscoveryConstants {
	private static final String WINEXEC_EXE = "WinExec.exe";
	private static final Logger fLogger = LoggerFactory.getLogger(WinExecHelper.class);
	private String fHostName;
	private String fHostFile;
	private String fUserName;
	private String fPassword;
	private String fScript;
	private String fJob;
	private String fJobArgs;
	private String fProgram;
	private String fProgramArgs;
	private AProbe fProbe;
	private boolean fVerbose = false;
	private boolean fCopyProgram = false;
	private boolean fUseRelativePaths = false;
	private boolean fTerminateAfterInstall = false;
	/**
	 * -666 marks "no timeout given": execute then omits -n, and initializeCheck skips the range
	 * test.
	 */
	private int fTimeout = -666;

	public WinExecHelper(String host) {
		this.fHostName = host;
	}

	/**
	 * type 0 stores param1 as the script; 1 stores a job with param2 as its arguments; 2 stores a
	 * program with param2 as its arguments. Any other type sets none of them, so execute fails the
	 * missing-parameters check.
	 */
	public WinExecHelper(boolean isHostFile, String host, String userName, String password, int type, String param1,
			String param2, int timeout, boolean useRelativePaths, boolean verbose, boolean copyProgram,
			boolean terminateAfterInstall) {

		// isHostFile decides whether host becomes the \\host target or the @file list of hosts.
		if (!isHostFile)
			this.fHostName = host;
		else
			this.fHostFile = host;

		this.fUserName = userName;
		this.fPassword = password;

		switch (type) {
		case 0:
			this.fScript = param1;
			break;

		case 1:
			this.fJob = param1;
			this.fJobArgs = param2;
			break;

		case 2:
			this.fProgram = param1;
			this.fProgramArgs = param2;
			break;
		}

		this.fTimeout = timeout;
		this.fUseRelativePaths = useRelativePaths;
		this.fVerbose = verbose;
		this.fCopyProgram = copyProgram;
		this.fTerminateAfterInstall = terminateAfterInstall;
	}

	/**
	 * Uses the same type mapping as the full constructor, but leaves the verbose, copy,
	 * relative-path and terminate flags false.
	 */
	public WinExecHelper(boolean isHostFile, String host, String userName, String password, int type, String param1,
			String param2, int timeout) {
		if (!isHostFile)
			this.fHostName = host;
		else
			this.fHostFile = host;

		this.fUserName = userName;
		this.fPassword = password;

		switch (type) {
		case 0:
			this.fScript = param1;
			break;

		case 1:
			this.fJob = param1;
			this.fJobArgs = param2;
			break;

		case 2:
			this.fProgram = param1;
			this.fProgramArgs = param2;
			break;
		}

		this.fTimeout = timeout;
	}

	public void setTimeout(int timeout) {
		this.fTimeout = timeout;
	}

	public void setProbe(AProbe probe) {
		this.fProbe = probe;
	}

	/**
	 * Overwrites the program and its arguments. If a constructor already set a script or job,
	 * initializeCheck rejects the call as mutually exclusive.
	 */
	public String runRemoteCommand(String cmd, String args) {
		this.fProgram = cmd;
		this.fProgramArgs = args;
		return execute();
	}

	public String execute() {
		if (!initializeCheck()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Each option is followed by a space, and the program and its arguments always come last.
		// For example, host srv, user u, timeout 30, program cmd.exe and args "/c dir" give "\\srv
		// -u u -n 30 cmd.exe /c dir ".
		if (!nil(this.fHostName)) {
			sb.append("\\\\" + this.fHostName + " ");
		}
		if (!nil(this.fHostFile)) {
			sb.append("@" + this.fHostFile + " ");
		}
		if (!nil(this.fUserName)) {
			sb.append("-u " + this.fUserName + " ");
		}
		if (!nil(this.fPassword)) {
			sb.append("-p " + this.fPassword + " ");
		}
		if (!nil(this.fScript)) {
			sb.append("-s " + this.fScript + " ");
		}
		if (this.fCopyProgram) {
			sb.append("-c ");
		}
		if (this.fVerbose) {
			sb.append("-v ");
		}
		if (this.fUseRelativePaths) {
			sb.append("-r ");
		}
		if (!nil(this.fJob)) {
			sb.append("-j " + this.fJob + " ");
		}
		if (!nil(this.fJobArgs)) {
			// Each newline-separated job argument becomes its own -a option, so "x\ny" yields "-a
			// x -a y ".
			String[] args = this.fJobArgs.split("\n");
			for (int i = 0; i < args.length; i++) {
				sb.append("-a " + args[i] + " ");
			}
		}
		if (this.fTerminateAfterInstall) {
			sb.append("-d ");
		}
		if (this.fTimeout != -666) {
			sb.append("-n " + this.fTimeout + " ");
		}
		if (!nil(this.fProgram)) {
			sb.append(this.fProgram + " ");
		}
		if (!nil(this.fProgramArgs)) {
			sb.append(this.fProgramArgs + " ");
		}
		return runWinExec(sb.toString());
	}

	private boolean initializeCheck() {
		if (!nil(this.fHostFile) && !nil(this.fHostName)) {
			String msg = "WinExecHelper.initializeCheck: 'host_name' and 'host_file' are mutually exclusive parameters";
			fLogger.error(msg);

			return false;
		}
		// Counts how many of job, script and program are non-empty; two or more is rejected.
		if ((!nil(this.fJob) ? 1 : 0) + (!nil(this.fScript) ? 1 : 0) + (!nil(this.fProgram) ? 1 : 0) > 1) {
			String msg = "WinExecHelper.initializeCheck: 'job', 'script' and 'program' are mutually exclusive parameters";
			fLogger.error(msg);

			return false;
		}

		if ((nil(this.fJob)) && (nil(this.fScript)) && (nil(this.fProgram))) {
			String msg = "WinExecHelper.initializeCheck: One or more parameters are missing";
			fLogger.error(msg);
			return false;
		}
		if (this.fTimeout != -666) {
			// Only negative timeouts are rejected, so zero passes.
			if (this.fTimeout < 0) {
				String msg = "WinExecHelper.initializeCheck: 'timeout' argument is not a positive integer";
				fLogger.error(msg);
				return false;
			}
		}
		return true;
	}

	private String runWinExec(String args) {
		File winExecFile = FileSystem.get().getLibFile("WinExec.exe");
		boolean exists = winExecFile.exists();
		String winExecLoc = winExecFile.getAbsolutePath();
		// The executable path and the assembled arguments are joined into one command string.
		String cmdline = winExecFile.getPath() + " " + args;
		BufferedStreamProcessRunner processRunner = new BufferedStreamProcessRunner();
		int results = processRunner.runCommand(cmdline);

		if (results != 0) {
			// Keep the password out of error messages and logs
			String loggedArgs = nil(this.fPassword) ? args : args.replace("-p " + this.fPassword + " ", "-p ******** ");
			if (this.fProbe != null) {
				this.fProbe.setError("WinExec failed with error code: " + results + " call was (" + loggedArgs + ")");
			}
			fLogger.error("WinExec failed with error code: " + results + " call was (" + loggedArgs + ")");
			return null;
		}

		// A zero exit code returns everything the runner buffered from the process output.
		return processRunner.getOutputStringBuilder().toString();
	}

	/**
	 * Treats both null and the empty string as unset.
	 */
	private boolean nil(String s) {
		if (s == null) {
			return true;
		}
		if (s.length() == 0) {
			return true;
		}
		return false;
	}

	public void setVerbose(boolean verbose) {
		this.fVerbose = verbose;
	}
}
