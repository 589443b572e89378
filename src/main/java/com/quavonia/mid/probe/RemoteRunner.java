/*
 * Runs a script file on the host named by fSource using the WinExec command, and returns the
 * ProcessRunner holding the result. A local target falls back to the parent's ordinary script run.
 */
package com.quavonia.mid.probe;

import com.glide.util.ProcessRunner;
import com.quavonia.mid.services.FileSystem;
import com.draritra.discovery.IDiscoveryConstants;

import java.io.File;
import java.util.Map;

/**
 * Runs the script on a remote Windows host via WinExec, retrying up to three times
 * until the command produces output.
 */

public class RemoteRunner extends ScriptRunner implements IDiscoveryConstants {

	public RemoteRunner(Map<String, String> parameters) {
		super(parameters);
	}

	
	private static final int MAX_RETRIES = 3;

	@Override
	public ProcessRunner runScript(File jsFile) {
		if (isLocalhost()) {
			debug("The script target is running against itself at IP address "
					+ getParameter("source"));
			return super.runScript(jsFile);
		}
		ProcessRunner p = new ProcessRunner();
		// Up to three attempts reuse one ProcessRunner and stop at the first run that prints
		// output. If all three print nothing, the runner from the last attempt is returned. The
		// command looks like: WinExec \\host -s "C:\path\script.js" -n 60.
		for (int i = 0; i < MAX_RETRIES; i++) {
			String command = "WinExec \\\\"
					+ fSource
					+ " -s \""
					+ jsFile.getAbsolutePath()
					+ "\" -n "
					+ getTimeoutSecs();
			p.runCommand(FileSystem.get().getProbeResourceDir(), command);
			if (!p.getOutputLines().isEmpty())
				break;
		}
		return p;
	}
}
