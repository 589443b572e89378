/*
 * Runs one long-lived powershell.exe that reads commands from standard input and lets callers run
 * one command at a time with blocking waits. A monitor thread waits for the process to exit, and
 * two gobbler threads feed standard output and error into the current command through
 * PowerConsoleHandler. execute writes the command plus a line that prints CMD_COMPLETE, then waits
 * on fThreadMon until the command leaves the RUNNING state; the handler's ping wakes the waiter.
 * The public constructor then runs setup commands that extend the module path, define a Base64
 * decode helper and set UTF-8 output and a wide console.
 */
package com.quavonia.mid.win.powershell.api;

import com.google.common.collect.Lists;
import com.quavonia.mid.probe.util.PowershellStatus;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.win.powershell.api.commands.APowerConsoleCommand;
import com.quavonia.mid.win.powershell.api.commands.GenericCommand;
import com.quavonia.mid.win.powershell.api.commands.IPowerConsoleCommand;
import com.quavonia.mid.win.powershell.api.commands.PowerConsoleCommandState;
import com.quavonia.mid.win.powershell.api.stream.APowerConsoleStreamGobbler;
import com.quavonia.mid.win.powershell.api.stream.PowerConsoleStreamGobblerErr;
import com.quavonia.mid.win.powershell.api.stream.PowerConsoleStreamGobblerStd;
import com.draritra.automation_common.integration.exceptions.PowerConsoleTerminatedException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

public class PowerConsole {

	/* CONSTANTS */
	public static final String CMD_COMPLETE = "MI8D_COMMAND_COMPLETE";

	public static final String CMD_FAILURE = "MI8D_COMMAND_FAILURE";

	public static final String CMD_TERMINATED = "MI8D_COMMAND_TERMINATED";

	/**
	 * Column count passed to mode con in init, so long output lines are not wrapped.
	 */
	private static final int CONSOLE_WIDTH = 9999;
	
	private static final String WINRMAPI_SCRIPT_PATH = "/scripts/PowerShell/WinRMAPI";
	
	/**
	 * -Command - makes PowerShell read commands from standard input, and -NoExit keeps it running
	 * between commands, so one process serves the whole session.
	 */
	private static final String[] POWERSHELL_CMD_ARGS = {"powershell.exe","-ExecutionPolicy","unrestricted", "-NoExit", "-Command", "-"};

	private static final String EXIT_CMD = "exit";

	/* POWER SHELL */
	private ProcessBuilder fPshProcBuilder;

	protected Process fPshProc;

	protected Thread fPshProcMon;

	private PrintWriter fWriter;

	/* STATE TRACKING */
	private IPowerConsoleCommand fCmd;

	protected PowerConsoleHandler fHandler;

	/**
	 * Lock and wait/notify monitor shared by execute and the handler's ping.
	 */
	private Object fThreadMon = new Object();
	
	private List<String> fInitCmdArr = Lists.newArrayList();

	/* STREAM GOBBLERS */
	private APowerConsoleStreamGobbler fGobStdOut;

	private APowerConsoleStreamGobbler fGobErrOut;

	/* CONSTRUCTORS */
	
	/**
	 * Constructor with default powershell args
	 * @throws PowerConsoleTerminatedException 
	 */
	protected PowerConsole() throws PowerConsoleTerminatedException {
		// Chaining to the other constructor starts the process and reader threads first, because
		// init sends its setup commands through execute.
		this(POWERSHELL_CMD_ARGS);
		init();
	}
	/**
	 * Constructor with caller specified powershell args
	 * @param commandList
	 * @throws RuntimeException 
	 */
	private PowerConsole(String[] commandList) throws RuntimeException {
		// ensure powershell 2.0 or higher is available on the system
		if (!PowershellStatus.get().isUsable()) {
			throw new RuntimeException("Powershell v2.0 or higher not found on this system.");
		} else {
			// handler shared by the process monitor and the stream gobblers
			fHandler = new PowerConsoleHandler();
			// build the powershell process using the specified ProcessBuilder instance
			fPshProcBuilder = new ProcessBuilder(commandList);
			fPshProcBuilder.command().set(0, PowershellStatus.get().getExecutable());
			try {
				fPshProc = fPshProcBuilder.start();
				//uses java.lang.Process class to launch outbound instance of powershell.exe
				fPshProcMon = new Thread() {
					/**
					 * Monitors the Process
					 */
					@Override
					public void run() {
						// waitFor returns when powershell.exe exits; the ping then wakes a waiting
						// execute so it notices the dead shell without waiting out the full 5
						// second slice.
						Thread.currentThread().setName(fHandler.getNameData() + ">procmon");
						try {
							fPshProc.waitFor();
							fHandler.ping();
						} catch (InterruptedException e) {
							// An interrupt, sent by execute when its own wait is interrupted,
							// kills the process, which ends the shell for every later call.
							fPshProc.destroy();
							Thread.currentThread().interrupt();
						}
					}
				};

				fPshProcMon.start();
			} catch (IOException e) {
				throw new RuntimeException("Cannot execute PowerShell.exe, caused by: " + e.getMessage(), e);
			}
		}

		// Autoflushing writer on the process's standard input; every command line is written
		// through it.
		fWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(fPshProc.getOutputStream())), true);

		fGobStdOut = new PowerConsoleStreamGobblerStd(fPshProc.getInputStream(), fHandler);
		fGobErrOut = new PowerConsoleStreamGobblerErr(fPshProc.getErrorStream(), fHandler);

		// Both streams are drained on their own threads so a full pipe buffer cannot stall
		// powershell.exe.
		Thread outThread = new Thread(fGobStdOut);
		Thread errThread = new Thread(fGobErrOut);
		outThread.start();
		errThread.start();
	}
	
	protected boolean isShellActive() {
		// The shell counts as active until the monitor thread finishes, which happens after the
		// process exits or after the monitor is interrupted.
		return fPshProcMon.getState() != Thread.State.TERMINATED;
	}
	
	protected void execute(APowerConsoleCommand pcCmd) throws PowerConsoleTerminatedException {
		fCmd = pcCmd;
		// RUNNING must be set before writing, because the wait loop in execute(String) runs until
		// something moves the state off it.
		fCmd.getCommandState().setState(PowerConsoleCommandState.State.RUNNING);
		try {
			execute(fCmd.getPowershellCommand());
		} catch (IllegalStateException e) {
			//the console has already been closed, so the command cannot run
			fCmd.getCommandState().setState(PowerConsoleCommandState.State.TERMINATED);
			throw e;
		}
	}

	/**
	 * Executes the string version of a command
	 * @param command
	 * @throws PowerConsoleTerminatedException 
	 */
	private void execute(String command) throws PowerConsoleTerminatedException {
		if (isShellActive()) {
			synchronized (fThreadMon) {
				fWriter.println(command);
				fWriter.flush();
				// The blank write-host puts the completion marker on its own line, printed once
				// the command's output is done.
				fWriter.println("write-host; write-host " + CMD_COMPLETE);
				fWriter.flush();
				fWriter.println("[GC]::Collect()");
				fWriter.flush();
				// Each wait lasts at most 5000 ms, after which the loop rechecks the state and
				// whether the shell still lives; a dead process ends the loop with
				// PowerConsoleTerminatedException instead of a hang.
				while (fCmd.getCommandState().getState() == PowerConsoleCommandState.State.RUNNING) {
					if (!isShellActive()) {
						throw new PowerConsoleTerminatedException("PowerConsole session was lost while executing command: " + fCmd.getRawPowershellCommand());
					}
					try {
						fThreadMon.wait(5000L);
					} catch (InterruptedException e) {
						// Interrupting this thread's wait interrupts the monitor, which destroys
						// the process, so later checks report the shell as gone.
						fPshProcMon.interrupt();
					}
				}
			}
		} else {
			throw new IllegalStateException("Power console has been closed.");
		}
	}
	
	protected void close() {
		try {
			// Once exit ends the process, the wait loop sees the shell inactive and throws
			// PowerConsoleTerminatedException, which is the expected outcome here.
			execute(new GenericCommand(EXIT_CMD, true));
		} catch (PowerConsoleTerminatedException e) {
			//The console is terminated already, which is all we were trying to do
		} finally {
			fWriter.close();
			closeStreamGobblers();
		}
	}

	/**
	 * Bridge that the monitor and reader threads use to reach the current command and to wake the
	 * waiting execute call.
	 */
	public class PowerConsoleHandler {

		/**
		 * Returns null while no command has been started yet.
		 */
		public PowerConsoleCommandState.State getCommandState() {
			if (fCmd != null) {
				return fCmd.getCommandState().getState();
			}
			return null;
		}

		public void setCommandState(PowerConsoleCommandState.State state) {
			if (fCmd != null) {
				fCmd.getCommandState().setState(state);
			}
		}

		public void ping() {
			synchronized (fThreadMon) {
				fThreadMon.notify();
			}
		}

		public void appendStdOut(String output) {
			fCmd.appendOutput(IPowerConsoleCommand.OutStreamTypes.STD, output);
		}

		public void appendErrOut(String output) {
			fCmd.appendOutput(IPowerConsoleCommand.OutStreamTypes.ERR, output);
		}

		public String getNameData() {
			return PowerConsole.class.getSimpleName();
		}
	}

	private void init() throws PowerConsoleTerminatedException {
		// Appends the agent's WinRMAPI script folder to PSModulePath, so importModule can find the
		// modules installed there.
		fInitCmdArr.add("$env:PSModulePath = $env:PSModulePath + \";" + FileSystem.get().getHomePath() + WINRMAPI_SCRIPT_PATH + "\"");
		// Defines SNC-Decode-Command, which turns Base64 text into a UTF-8 string inside the
		// shell.
		fInitCmdArr.add("function SNC-Decode-Command { param( [Parameter(Mandatory=$true)] [string]$encodedCommand ); return [System.Text.Encoding]::UTF8.GetString([System.Convert]::FromBase64String($encodedCommand)) }");
		fInitCmdArr.add("chcp 65001");
		fInitCmdArr.add("mode con lines=1 cols=" + CONSOLE_WIDTH);
		// Each setup line runs as its own command in this order, and each one waits for completion
		// before the next is sent.
		for (String cmd : fInitCmdArr) {
			execute(new GenericCommand(cmd, true));
		}
	}

	/**
	 * Closes the stream gobblers
	 */
	private void closeStreamGobblers() {
		fGobStdOut.close();
		fGobErrOut.close();
	}
}
