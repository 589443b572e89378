package com.quavonia.monitor;

import com.glide.util.ProcessRunner;
import com.glide.util.StringUtil;

import java.util.Hashtable;

/**
 * A simple command monitor. Given a command to run, this will run the command and generate an event with the command's output.
 */
public class CommandMonitor extends AMonitor {
	// Config parameter holding the command to run
	private static final String COMMAND = "command";

	public CommandMonitor(String sysid, Hashtable props, int intervalSeconds) {
		super(sysid, props, intervalSeconds);
	}

	@Override
	public String getMonitorName() {
		return "Command Monitor";
	}

	/**
	 * Runs the configured command each interval and sends its output lines, joined by newlines, as
	 * one event.
	 */
	@Override
	protected void run() {
		ProcessRunner pr = new ProcessRunner();
		pr.runCommand(getCommand());
		generateEvent(getMonitorName(), getMonitorName(), StringUtil.join(pr.getOutputLines(), "\n"));
	}

	protected String getCommand() {
		// Read on every run rather than cached.
		return getParameter(COMMAND);
	}

}
