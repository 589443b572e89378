/*
 * Runs one local process and collects its standard output and error as lines. A command line
 * string runs through the shell (sh -c, or as given on Windows); extra environment variables,
 * a working directory and a timeout can be given. A special output line handler may take lines
 * out of the output (returning true). On timeout the process is killed and the exit code is
 * TIMEOUT_EXIT_CODE; a failure to start gives -1; both leave the reason in getInvocationError().
 */
package com.glide.util;

import com.draritra.automation_common.integration.exceptions.ErrorType;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

public class ProcessRunner {
	public static final int TIMEOUT_EXIT_CODE = ErrorType.COMMAND_TIMEOUT.getErrorCode();
	public static final int START_FAILED_EXIT_CODE = -1;

	private static final Logger fLogger = LoggerFactory.getLogger(ProcessRunner.class);

	private final ArrayList<String> fOutputLines = new ArrayList<String>();
	private final ArrayList<String> fErrorLines = new ArrayList<String>();
	private final List<String> fEnvironment = new ArrayList<String>();
	private String fPathAddition;
	private String fInvocationError;
	private boolean fCloseOutputToStart;
	private boolean fDebug;
	private boolean fLogCommandError = true;
	private Predicate<String> fSpecialOutputLineHandler;

	/** Adds environment variables given as NAME=value. */
	public void addEnvironmentVariable(String[] variables) {
		for (String v : variables)
			fEnvironment.add(v);
	}

	/** Puts the directory list in front of the PATH of the process. */
	public void addToPathEnvironmentVariable(String path) {
		fPathAddition = path;
	}

	/** Closes the process's standard input right after it starts. */
	public void setCloseOutputToStart(boolean close) {
		fCloseOutputToStart = close;
	}

	public void setDebug(boolean debug) {
		fDebug = debug;
	}

	public void setLogCommandError(boolean log) {
		fLogCommandError = log;
	}

	public void setSpecialOutputLineHandler(Predicate<String> handler) {
		fSpecialOutputLineHandler = handler;
	}

	public int runCommand(String command) {
		return runCommand(null, command, null);
	}

	public int runCommand(File dir, String command) {
		return runCommand(dir, command, null);
	}

	public int runCommand(String command, Duration timeout) {
		return runCommand(null, command, timeout);
	}

	private int runCommand(File dir, String command, Duration timeout) {
		String[] cmd = SystemUtil.isWindows() ? new String[] { "cmd.exe", "/C", command }
				: new String[] { "/bin/sh", "-c", command };
		return runCommand(dir, cmd, timeout);
	}

	public int runCommand(String[] command, Duration timeout) {
		return runCommand(null, command, timeout);
	}

	/** Name of the threads that read the process output. */
	protected String getThreadName(String[] command) {
		return "ProcessRunner: " + (command.length == 0 ? "" : command[command.length - 1]);
	}

	private int runCommand(File dir, String[] command, Duration timeout) {
		fOutputLines.clear();
		fErrorLines.clear();
		fInvocationError = null;
		if (fDebug)
			fLogger.info("Running command: %s", StringUtil.join(command, " "));
		ProcessBuilder pb = new ProcessBuilder(command);
		if (dir != null)
			pb.directory(dir);
		Map<String, String> env = pb.environment();
		for (String v : fEnvironment) {
			int eq = v.indexOf('=');
			if (eq > 0)
				env.put(v.substring(0, eq), v.substring(eq + 1));
		}
		if (StringUtil.notNil(fPathAddition)) {
			String key = env.containsKey("Path") ? "Path" : "PATH";
			String old = env.get(key);
			env.put(key, old == null ? fPathAddition : fPathAddition + File.pathSeparator + old);
		}
		Process p;
		try {
			p = pb.start();
		} catch (IOException e) {
			fInvocationError = "Unable to run command: " + e.getMessage();
			if (fLogCommandError)
				fLogger.error(fInvocationError);
			return START_FAILED_EXIT_CODE;
		}
		String name = getThreadName(command);
		Thread out = reader(p.getInputStream(), fOutputLines, fSpecialOutputLineHandler, name + " (stdout)");
		Thread err = reader(p.getErrorStream(), fErrorLines, null, name + " (stderr)");
		if (fCloseOutputToStart)
			try {
				p.getOutputStream().close();
			} catch (IOException e) {
				// the process may already have ended
			}
		try {
			int code;
			if (timeout != null && !timeout.isZero() && !timeout.isNegative()) {
				if (!p.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
					p.destroyForcibly();
					fInvocationError = "Command timed out after " + timeout.getSeconds() + " seconds";
					if (fLogCommandError)
						fLogger.error(fInvocationError);
					out.join(1000);
					err.join(1000);
					return TIMEOUT_EXIT_CODE;
				}
				code = p.exitValue();
			} else {
				code = p.waitFor();
			}
			out.join();
			err.join();
			if (code != 0) {
				fInvocationError = StringUtil.join(fErrorLines, "\n");
				if (fLogCommandError && fDebug)
					fLogger.warn("Command exited with %d: %s", code, fInvocationError);
			}
			return code;
		} catch (InterruptedException e) {
			p.destroyForcibly();
			Thread.currentThread().interrupt();
			fInvocationError = "Interrupted while running command";
			return START_FAILED_EXIT_CODE;
		}
	}

	private static Thread reader(final InputStream in, final List<String> lines, final Predicate<String> special,
			String name) {
		Thread t = new Thread(name) {
			@Override
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					String line;
					while ((line = r.readLine()) != null) {
						if (special != null && special.test(line))
							continue;
						synchronized (lines) {
							lines.add(line);
						}
					}
				} catch (IOException e) {
					// stream closed with the process
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	public ArrayList<String> getOutputLines() {
		return fOutputLines;
	}

	public ArrayList<String> getErrorLines() {
		return fErrorLines;
	}

	public String getOutput() {
		return StringUtil.join(fOutputLines, "\n");
	}

	public String getError() {
		return StringUtil.join(fErrorLines, "\n");
	}

	/** Why the last run failed: start failure, timeout, or the error output of a non-zero exit. */
	public String getInvocationError() {
		return fInvocationError;
	}
}
