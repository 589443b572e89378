/*
 * Runs one command line in a fixed working directory through Apache Commons Exec, collecting its
 * console output in memory and killing it if it outlasts a timeout read from the MID
 * configuration. Both run() and the no-argument runAsync() go through
 * runAsync(ExecuteResultHandler): a null handler means block and return a Result, and a non-null
 * handler means start the process and return null at once. Result bundles the exit code, the
 * captured output and an error message, and its toString picks one of the last two by exit code.
 */
package com.glide.util;

import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteResultHandler;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;

/**
 * Utility class for running shell command.
 */
public final class CommandRunner {
	/**
	 * Converts the configured timeout, which is in seconds, into the milliseconds that
	 * ExecuteWatchdog expects.
	 */
	private static final long MS_PER_S = 1000; 
	private static final String TOSTRING_DIR_PREFIX = "[";
	private static final String TOSTRING_DIR_SUFFIX = "] ";
	/**
	 * Fallback timeout in seconds, used when the WINDOWS_PROBE_TIMEOUT property is not set; 600 s
	 * becomes 600000 ms for the watchdog.
	 */
	public static final int DEFAULT_WINDOWS_PROBE_TIMEOUT_S = 600;
	
	public static final class Result {
		/**
		 * Sentinel exit code that runAsync stores when an IOException stops the command from
		 * running at all, as opposed to a real process exit status.
		 */
		public static final int INTERNAL_ERROR_EXIT_CODE = -255; 
		private final int fExitCode;
		private final String fOutput;
		private final String fError;
		
		public Result(final int exitCode, final String output, final String error) {
			fExitCode = exitCode;
			fOutput = output;
			fError = error;
		}

		public int getExitCode() {
			return fExitCode;
		}

		public String getOutput() {
			return fOutput;
		}

		public String getError() {
			return fError;
		}
		
		/** @return true if succeeded, i.e., exit code = 0. */
		public boolean succeeded() {
			return fExitCode == 0;
		}
		
		/** @return true if failed due to non-zero exit code. */
		public boolean failed() {
			return fExitCode != 0;
		}
		
		/** @return true if failed due to internal error setting exit code to -255. */
		public boolean internalFailure() {
			// A result with this code also counts as failed(), because -255 is non-zero.
			return fExitCode == INTERNAL_ERROR_EXIT_CODE;
		}
		
		@Override 
		public String toString() {
			// Returns the captured output when the exit code is 0, and the error message
			// otherwise.
			return succeeded() ? getOutput() : getError(); 
		}
	}
	
	/** Working directory. */
	private final File fWorkingDir;
	
	/** Command to run. */
	private final String fCommand;
	
	/**
	 * Nothing runs until run() or runAsync() is called, so one instance can run the same command
	 * more than once.
	 */
	public CommandRunner(final File workingDir, final String command) {
		fWorkingDir = workingDir;
		fCommand = command;
	}

	@Override
	public String toString() {
		return new StringBuilder(TOSTRING_DIR_PREFIX)
				.append(fWorkingDir.getAbsolutePath())
				.append(TOSTRING_DIR_SUFFIX)
				.append(fCommand).toString();
	}
	
	/**
	 * Runs the command, waiting for the command to complete.
	 * @return {@link Result} of running the command.
	 */
	public Result run() {
		// Passing null selects the blocking branch of runAsync, so this always returns a non-null
		// Result.
		return runAsync(null);
	}
	
	/**
	 * Start asynchronous execution of the command and return control to the caller immediately.
	 * 
	 * @return a handler that can be used to wait for the end of the asynchronous execution, detect completion, or retrieve 
	 * the process exit code.
	 */
	public DefaultExecuteResultHandler runAsync() {
		// The caller keeps this handler to wait for completion and read the exit code; no Result
		// is built in this mode.
		final DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
		runAsync(resultHandler);
		return resultHandler;
	}
	
	/**
	 * Runs the command; asynchronously when a result handler is given, otherwise waiting for it to complete.
	 * 
	 * @param resultHandler a handler that can be used to wait for the end of the asynchronous execution, detect completion, or retrieve 
	 * the process exit code; null to run synchronously.
	 * @return {@link Result} of running the command when run synchronously, otherwise null.
	 */
	public Result runAsync(final ExecuteResultHandler resultHandler) {
		// The int from the configuration is multiplied by a long, so the product is computed as a
		// long; with the default, 600 * 1000 gives a 600000 ms limit.
		final ExecuteWatchdog watchdog = new ExecuteWatchdog(Config.get().getIntProperty(
				MIDConfigParameter.WINDOWS_PROBE_TIMEOUT, DEFAULT_WINDOWS_PROBE_TIMEOUT_S) * MS_PER_S);
		// CommandLine.parse splits the string into executable and arguments on whitespace, keeping
		// quoted parts together.
		final CommandLine cmdline = CommandLine.parse(fCommand);
		final DefaultExecutor executor = new DefaultExecutor();
		executor.setWorkingDirectory(fWorkingDir);
		executor.setWatchdog(watchdog);
		
		final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		// The single-stream PumpStreamHandler sends both stdout and stderr into the same buffer,
		// so the Result output holds both, interleaved.
		final PumpStreamHandler stdoutHandler = new PumpStreamHandler(stdout);
		executor.setStreamHandler(stdoutHandler);
		// Stays 0 in the asynchronous branch, where the exit code is reported through the handler
		// instead.
		int exitcode = 0;
		String error = null;
		try {
			if (resultHandler == null) {
				exitcode = executor.execute(cmdline);
			} else {
				executor.execute(cmdline, resultHandler);
			}
		} catch (ExecuteException e) {
			// In blocking mode DefaultExecutor throws ExecuteException for a non-zero exit, so
			// this is where failing exit codes are captured.
			exitcode = e.getExitValue();
			error = new StringBuilder("ExecuteException: ").append(e.getMessage()).toString();
		} catch (IOException e) {			
			exitcode = Result.INTERNAL_ERROR_EXIT_CODE;
			error = e.getMessage();
		} finally {
			// A watchdog kill replaces any earlier error text with a timeout message; in the
			// asynchronous branch this runs right after the process starts, so it reflects only a
			// kill that has already happened.
			if (watchdog.killedProcess()) {
				error = new StringBuilder("Time out ").append(MIDConfigParameter.WINDOWS_PROBE_TIMEOUT.getName())
						.append(" (")
						.append(Config.get().getProperty(MIDConfigParameter.WINDOWS_PROBE_TIMEOUT))
						.append(" seconds) exceeded while executing command ").append(cmdline).toString();
			}
		}
		// Output is decoded from the buffer with the platform default charset.
		return resultHandler == null ? new Result(exitcode, stdout.toString(), error) : null;
	}
}
